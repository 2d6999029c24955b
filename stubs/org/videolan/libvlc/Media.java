/*
 * Stand-in for LibVLC's Media (the native decoder can't run on the JVM): it keeps the media's URI
 * and options and reads nothing. The length a decoder would find when the media opens is the one
 * a test or the launch example set with setLengthMs, playing the decoder; unknown (-1) by default.
 */
package org.videolan.libvlc;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Media {
    private static volatile long lengthMs = -1;

    private final Uri uri;
    private final List<String> options = new ArrayList<>();
    private boolean hwDecoderEnabled = true;

    public Media(LibVLC libVLC, Uri uri) {
        this.uri = uri;
    }

    public static void setLengthMs(long length) {
        lengthMs = length;
    }

    long openedLengthMs() {
        return lengthMs;
    }

    public void setHWDecoderEnabled(boolean enabled, boolean force) {
        hwDecoderEnabled = enabled;
    }

    public void addOption(String option) {
        options.add(option);
    }

    /** The player that took this media keeps using it. */
    public void release() {
    }
}
