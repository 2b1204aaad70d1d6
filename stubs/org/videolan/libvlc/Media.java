/*
 * Stand-in for LibVLC's Media (see LibVLC.java): the address that a MediaPlayer plays. As in
 * LibVLC, it is counted: its maker holds one reference, a MediaPlayer that is given it another,
 * and each release() gives one back.
 */
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    private final Uri uri;
    private int references = 1;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    void retain() {
        references++;
    }

    public void release() {
        references--;
    }
}
