/*
 * Stand-in for LibVLC's MediaPlayer (see LibVLC.java). It does what a player's caller can see:
 * isPlaying() is true from play() until stop(), and play() reports Event.Playing to the listener,
 * or Event.EncounteredError when the media's address has no scheme (an empty link). It holds a
 * reference to its media until another media is set or the player is released.
 */
package org.videolan.libvlc;

import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

public class MediaPlayer {
    public static class Event {
        public static final int Playing = 1;
        public static final int Paused = 2;
        public static final int Stopped = 3;
        public static final int EndReached = 4;
        public static final int EncounteredError = 5;

        public final int type;

        public Event(int type) {
            this.type = type;
        }
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    private final Vout vout = new Vout();
    private EventListener listener;
    private Media media;
    private String aspectRatio;
    private boolean playing;
    private boolean released;

    /**
     * The LibVLC argument is ignored here, whereas in LibVLC the player is created inside that
     * instance's native library.
     */
    public MediaPlayer(LibVLC libVLC) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /**
     * The ratio is only stored here, whereas LibVLC applies it to how the video is scaled on
     * screen.
     */
    public void setAspectRatio(String aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    public void setMedia(Media media) {
        if (this.media != null) {
            this.media.release();
        }
        media.retain();
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || media.getUri().getScheme() == null) {
            send(Event.EncounteredError);
            return;
        }
        playing = true;
        send(Event.Playing);
    }

    public void stop() {
        if (playing) {
            playing = false;
            send(Event.Stopped);
        }
    }

    public void release() {
        if (!released && media != null) {
            media.release();
        }
        released = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Events reach the listener at once, inside play() or stop(), whereas LibVLC delivers them
     * later from its own event thread.
     */
    private void send(int type) {
        if (listener != null) {
            listener.onEvent(new Event(type));
        }
    }

    private static class Vout implements IVLCVout {
        private final List<Callback> callbacks = new ArrayList<>();
        private SurfaceView videoView;
        private int width;
        private int height;

        @Override
        public void setVideoView(SurfaceView videoView) {
            this.videoView = videoView;
        }

        @Override
        public void setWindowSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public void attachViews() {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesCreated(this);
            }
        }

        @Override
        public void detachViews() {
            for (Callback callback : new ArrayList<>(callbacks)) {
                callback.onSurfacesDestroyed(this);
            }
        }
    }
}
