/*
 * Stand-in for LibVLC's LibVLC (org.videolan.android:libvlc-all), whose AAR loads native Android
 * libraries that cannot load on the JVM that Robolectric runs. No video is decoded: it keeps what
 * the screens hand to it.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LibVLC {
    private final List<String> options;
    private final Map<String, String> userAgent = new LinkedHashMap<>();
    private boolean released;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void setUserAgent(String name, String http) {
        userAgent.put(name, http);
    }

    public void release() {
        released = true;
    }
}
