/*
 * Stand-in for LibVLC's LibVLC instance (the native library can't run on the JVM): it keeps the
 * options it was made with until it is released.
 */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final List<String> options;

    public LibVLC(Context context, List<String> options) {
        this.options = new ArrayList<>(options);
    }

    public void release() {
        options.clear();
    }
}
