/*
 * Checks channel playback on both screens against the local portal. It covers tuning by click,
 * stripping the command prefix, temporary links, the short EPG and its five-minute reuse,
 * fullscreen overlays, zapping past locked channels into the next page, the parental PIN, end of
 * stream, and a link that arrives after the screen is destroyed. Small helpers read the screen's
 * private player by reflection and turn its media URI into the address now playing, or null when
 * there is no player. Tests that loop over SCREENS open both screens against one portal whose
 * request log keeps growing, so expected counts are written as SCREENS.indexOf(screen) + 1.
 */
package com.cyritor.primeplustv;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.cyritor.primeplustv.Models.Channel;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.videolan.libvlc.MediaPlayer;

import java.time.Duration;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaybackTest extends ScreenTest {

    /**
     * mMediaPlayer is private to the screens, so it is read by reflection; it may be null, which
     * playing allows for.
     */
    static MediaPlayer player(Object screen) {
        return field(screen, "mMediaPlayer");
    }

    static String playing(Object screen) {
        // A null result means no player exists yet, which the locked-channel test relies on.
        return player(screen) == null ? null : player(screen).getMedia().getUri().toString();
    }

    /**
     * Calls the private playChannel with a Channel parsed from channelJson, so a test can play a
     * channel the portal never listed; a malformed JSON string throws.
     */
    static void play(Object screen, String channelJson) throws Exception {
        ReflectionHelpers.callInstanceMethod(screen, "playChannel",
                ClassParameter.from(Channel.class, Channel.fromJson(new JSONObject(channelJson))));
    }

    static void key(Activity screen, int keyCode) {
        // Only the down event is sent, and that is what the screens' onKeyDown handles.
        screen.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
    }

    static void idleFor(int seconds) {
        // Advances the main looper's clock, running tasks posted with delays, without waiting in
        // real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static void touch(View view) {
        // Sends a single ACTION_DOWN at (10, 10) in the view's own coordinates, with no matching
        // up event.
        view.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
    }

    @Test
    public void aClickPlaysTheChannelsAddressShowsItsHeaderAndLogsPlayAndStop() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            clickChannel(activity, 1);
            // Row 1 is News 2; its command carries a prefix word, and playback keeps only the
            // address after the first space.
            assertEquals("http://stream.invalid/live/2.ts", playing(activity));
            assertTrue(player(activity).isPlaying());
            assertEquals("News 2", text(activity, "currentChannelText").toString());
            assertEquals("News 2", text(activity, "channelFullText").toString());
            assertEquals("2", text(activity, "channelFullNumber").toString());
            ImageView logo = field(activity, "channelFullLogo");
            // Picasso hands its images over in batches 200 ms apart on the looper clock
            waitFor(() -> {
                // Each poll moves the looper clock 250 ms, past one 200 ms batch boundary, so a
                // pending image can be delivered.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
                return logo.getDrawable() != null;
            });
            assertEquals(60, logo.getDrawable().getIntrinsicWidth());
            // The expected play log carries News 2's id and its link id 102, and counts 1 for the
            // first screen and 2 for the second.
            waitFor(() -> requests("real_action=play&content_id=2&param=102").size() == SCREENS.indexOf(screen) + 1);
            // Pausing the activity through its controller must stop the player and log a stop
            // request.
            controller.pause();
            assertFalse(player(activity).isPlaying());
            waitFor(() -> requests("real_action=stop").size() == SCREENS.indexOf(screen) + 1);
        }
    }

    @Test
    public void theCommandLosesOnlyThePartBeforeItsFirstSpace() throws Exception {
        VlcMyTvPlayerActivity tv = openLoaded(VlcMyTvPlayerActivity.class);
        // Without a space, the whole command is the address.
        play(tv, "{\"id\":\"90\",\"cmd\":\"http://stream.invalid/plain\"}");
        assertEquals("http://stream.invalid/plain", playing(tv));
        // A space at the very start does not split the command: it is kept whole, leading space
        // included.
        play(tv, "{\"id\":\"91\",\"cmd\":\" http://stream.invalid/spaced\"}");
        assertEquals(" http://stream.invalid/spaced", playing(tv));
        // Only the first space splits the command: "auto" is dropped, and the space inside "a b"
        // stays in the address.
        play(tv, "{\"id\":\"92\",\"cmd\":\"auto http://stream.invalid/a b\"}");
        assertEquals("http://stream.invalid/a b", playing(tv));
    }

    @Test
    public void aTemporaryLinkChannelPlaysThePortalsNewLinkAndNoLinkIsAStreamError() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            // Row 4 is News 5, a temporary-link channel: its header changes at once, while its
            // address arrives later from the portal.
            clickChannel(activity, 4);
            assertEquals("News 5", text(activity, "currentChannelText").toString());
            // String.valueOf turns a missing address into "null", so the poll does not throw while
            // no player exists.
            waitFor(() -> String.valueOf(playing(activity)).startsWith("http://stream.invalid/live/5.ts?play_token="));
            assertEquals("News 5", playingChannel(activity).channelName());
            // Clears earlier toasts, so the error toast matched next comes from this play.
            ShadowToast.reset();
            play(activity, "{\"id\":\"93\",\"name\":\"Gone\",\"cmd\":\"ffmpeg http://stream.invalid/gone\",\"use_http_tmp_link\":\"1\"}");
            waitFor(() -> "Stream Error.........".equals(ShadowToast.getTextOfLatestToast()));
            // Each failed temporary link adds three create_link requests to the log, giving 3
            // after the first screen and 6 after the second.
            assertEquals(3 * (SCREENS.indexOf(screen) + 1), requests("create_link&cmd=http%3A%2F%2Fstream.invalid%2Fgone").size());
        }
    }

    @Test
    public void selectingOrPlayingListsTheShortEpgAndAnEpgYoungerThanFiveMinutesIsKept() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            // epgAdapter holds the EPG lines the screen lists; chanList is the channel list.
            ArrayAdapter<String> epg = field(activity, "epgAdapter");
            ListView channels = field(activity, "chanList");
            // the row that the list selected when it was laid out fetches its EPG too: let that land first
            waitFor(() -> field(activity, "selectedChannel") == null || ((Channel) field(activity, "selectedChannel")).epg != null);
            // The pause lets any background EPG fetch finish, and idle then delivers its result,
            // so it cannot overwrite the lines checked below.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            if (screen == VlcMyTvPlayerActivity.class) {
                // TV only: selecting a row lists EPG lines with date and time, while playing the
                // row lists time only.
                channels.getOnItemSelectedListener().onItemSelected(channels, null, 1, 1);
                waitFor(() -> epg.getCount() == 3 && epg.getItem(0).equals("2026-12-16 18:00:00 - News 2 Morning Show"));
            }
            clickChannel(activity, 1);
            waitFor(() -> epg.getCount() == 3 && epg.getItem(0).equals("18:00:00 - News 2 Morning Show"));
            assertEquals("News 2 Morning Show", text(activity, "channelFullProgram").toString());
            // The trailing '&' keeps channel ids that merely start with 2 out of the count.
            int fetched = requests("ch_id=2&").size();
            // Playing another channel and coming back within five minutes reuses the EPG kept on
            // the Channel, so no new request is sent.
            clickChannel(activity, 0);
            clickChannel(activity, 1);
            assertEquals(fetched, requests("ch_id=2&").size());
            // Backdates the EPG's creation by six minutes, past the five-minute limit, so the next
            // play of News 2 must fetch it again.
            ReflectionHelpers.setField(playingChannel(activity).epg, "created", new Date(System.currentTimeMillis() - 6 * 60 * 1000));
            clickChannel(activity, 0);
            clickChannel(activity, 1);
            waitFor(() -> requests("ch_id=2&").size() == fetched + 1);
        }
    }

    @Test
    public void theTvsVideoGoesFullscreenWithAnOverlayThatHidesAndComesBackOnClickOrBack() {
        VlcMyTvPlayerActivity tv = openLoaded(VlcMyTvPlayerActivity.class);
        clickChannel(tv, 1);
        View surface = tv.findViewById(R.id.surface);
        // A click on the video surface enters fullscreen, and the surface then spans its parent's
        // width.
        surface.performClick();
        assertTrue(tv.isFullscreen);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, surface.getLayoutParams().width);
        assertEquals(View.VISIBLE, tv.channelInfo.getVisibility());
        // The overlay is still shown 4 s after entering fullscreen but gone at 7 s, so it hides
        // somewhere between those two times.
        idleFor(4);
        assertEquals(View.VISIBLE, tv.channelInfo.getVisibility());
        idleFor(3);
        assertEquals(View.GONE, tv.channelInfo.getVisibility());
        // A click while in fullscreen leaves it.
        surface.performClick();
        assertFalse(tv.isFullscreen);
        // Enters fullscreen again, so the back key has a fullscreen to leave, after which the
        // coloured buttons show again.
        surface.performClick();
        key(tv, KeyEvent.KEYCODE_BACK);
        assertFalse(tv.isFullscreen);
        assertEquals(View.VISIBLE, tv.coloredButtonLayout.getVisibility());
    }

    @Test
    public void theTouchScreensVideoGoesFullscreenAndATouchThereShowsButtonsThatHide() {
        VlcMobileTvActivity mobile = openLoaded(VlcMobileTvActivity.class);
        clickChannel(mobile, 1);
        View surface = mobile.findViewById(R.id.surface);
        // The first touch enters fullscreen with the channel info shown; the second brings up the
        // zap and back-arrow controls.
        touch(surface);
        assertTrue(mobile.isFullscreen);
        assertEquals(View.VISIBLE, mobile.channelInfo.getVisibility());
        touch(surface);
        assertEquals(View.VISIBLE, mobile.next.getVisibility());
        assertEquals(View.VISIBLE, mobile.backArrowLayout.getVisibility());
        // Seven seconds of looper time hide the controls and the channel info together.
        idleFor(7);
        assertEquals(View.GONE, mobile.next.getVisibility());
        assertEquals(View.GONE, mobile.prev.getVisibility());
        assertEquals(View.GONE, mobile.channelInfo.getVisibility());
        // The back arrow is hidden by now, so a touch shows it again before it is clicked.
        touch(surface);
        mobile.backArrowIV.performClick();
        assertFalse(mobile.isFullscreen);
        // Enters fullscreen again, so the back key is tested as the other way out.
        touch(surface);
        key(mobile, KeyEvent.KEYCODE_BACK);
        assertFalse(mobile.isFullscreen);
    }

    @Test
    public void zappingSkipsLockedChannelsAndFetchesTheNextPageAtTheLastLoadedRow() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            // On the TV screen DPAD_UP zaps to the next channel and DPAD_DOWN to the previous; the
            // touch screen uses its next and prev buttons.
            Runnable next = screen == VlcMyTvPlayerActivity.class ? () -> key(activity, KeyEvent.KEYCODE_DPAD_UP) : () -> ((VlcMobileTvActivity) activity).next.performClick();
            Runnable prev = screen == VlcMyTvPlayerActivity.class ? () -> key(activity, KeyEvent.KEYCODE_DPAD_DOWN) : () -> ((VlcMobileTvActivity) activity).prev.performClick();
            clickChannel(activity, 1);
            // Fullscreen is entered directly, so the keys and buttons act as zapping.
            ReflectionHelpers.callInstanceMethod(activity, "enterFullscreen");
            // Next from News 2 gives News 4: the locked News 3 in row 2 is skipped.
            next.run();
            assertEquals("News 4", playingChannel(activity).channelName());
            prev.run();
            assertEquals("News 2", playingChannel(activity).channelName());
            ReflectionHelpers.callInstanceMethod(activity, "exitFullscreen");
            // Row 12 is News 13; next reaches News 14, the last row of the first page of 14.
            clickChannel(activity, 12);
            ReflectionHelpers.callInstanceMethod(activity, "enterFullscreen");
            next.run();
            assertEquals("News 14", playingChannel(activity).channelName());
            // Reaching the last loaded row starts the fetch of page 2, which brings the list to 28
            // and makes News 15 reachable.
            waitFor(() -> ((java.util.Vector<?>) field(activity, "currentChannels")).size() == 28);
            next.run();
            assertEquals("News 15", playingChannel(activity).channelName());
        }
        // One page-2 request of All per screen, two in all.
        assertEquals(2, requests("genre=*&p=2").size());
    }

    @Test
    public void lockedChannelsAtEitherEndOfTheListAreNotZappedTo() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            ListView channels = field(activity, "chanList");
            // Category row 4 is Movies, with four channels.
            click(field(activity, "catsList"), 4);
            waitFor(() -> channels.getAdapter().getCount() == 4);
            clickChannel(activity, 1);
            // Previous from row 1 leaves Movies 2 playing: the row before it is not zapped to, and
            // the list does not wrap.
            ReflectionHelpers.callInstanceMethod(activity, "playPrevChannel");
            assertEquals("Movies 2", playingChannel(activity).channelName());
            ReflectionHelpers.callInstanceMethod(activity, "playNextChannel");
            // The second next stays on Movies 3, and the playing index stays at row 2.
            ReflectionHelpers.callInstanceMethod(activity, "playNextChannel");
            assertEquals("Movies 3", playingChannel(activity).channelName());
            assertEquals(2, (int) field(activity, "playingChannelIndex"));
        }
    }

    @Test
    public void aLockedChannelPlaysOnlyAfterTheParentalPin() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            clickChannel(activity, 2);
            // Row 2 is the locked News 3, so no player exists until the PIN is accepted.
            assertNull(playing(activity));
            answerPinDialog();
            assertEquals("http://stream.invalid/live/3.ts", playing(activity));
        }
    }

    @Test
    public void theEndOfTheStreamReleasesThePlayerAndAClickOnTheChannelTunesItAgain() {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            clickChannel(activity, 1);
            assertNotNull(field(activity, "libvlc"));
            MediaPlayer ended = player(activity);
            // The listener is read by reflection and handed EndReached directly, as the player
            // would report it.
            MediaPlayer.EventListener listener = field(activity, "mPlayerListener");
            listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.EndReached));
            // End of stream drops the LibVLC instance and releases the player.
            assertNull(field(activity, "libvlc"));
            assertFalse(ended.isPlaying());
            assertTrue(field(ended, "released"));
            // released and references are fields of the player library's own objects; zero
            // references means the media is no longer held.
            assertEquals(0, (int) field(ended.getMedia(), "references"));
            // Clicking the same row afterwards must build a new LibVLC instance and player.
            clickChannel(activity, 1);
            assertNotNull(field(activity, "libvlc"));
            assertTrue(player(activity).isPlaying());
            assertEquals("http://stream.invalid/live/2.ts", playing(activity));
        }
    }

    @Test
    public void aTemporaryLinkThatArrivesAfterTheScreenIsGoneStartsNoPlayer() throws Exception {
        for (Class<? extends Activity> screen : SCREENS) {
            Activity activity = openLoaded(screen);
            // Counts the create_link requests made so far, since both screens share one log.
            int asked = requests("action=create_link").size();
            // the portal answers no request while its log is held
            synchronized (portal.requests) {
                // The click on the temporary-link channel asks for a link the portal cannot answer
                // yet, and the screen is destroyed before the lock is released.
                clickChannel(activity, 4);
                controller.pause().stop().destroy();
            }
            // Once the lock is released the portal answers; waiting for that request ensures the
            // late link has been sent back.
            waitFor(() -> requests("action=create_link").size() == asked + 1);
            // The pause and idle let the late answer reach the main thread before the check.
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            // No LibVLC instance was created for the destroyed screen.
            assertNull(field(activity, "libvlc"));
        }
    }
}
