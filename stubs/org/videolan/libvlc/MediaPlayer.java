/*
 * Stand-in for LibVLC's MediaPlayer (it decodes with native code, which can't run on the JVM). It
 * decodes nothing: it keeps the player's state (media, stopped, playing, paused or ended, time,
 * rate, volume, scale, the attached layout) and raises, each posted to the main thread, the events
 * a real player raises: play opens the media (Opening, LengthChanged when the length is known,
 * Playing) or resumes it (Playing); pause raises Paused, stop Stopped, a seek TimeChanged. While
 * playing, the time runs on the uptime clock at the rate set, with a TimeChanged every 250 ms,
 * and EndReached at the media's length.
 */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

public class MediaPlayer {
    private static final long TICK_MS = 250;

    private enum State { STOPPED, PLAYING, PAUSED, ENDED }

    private final LibVLC libVLC;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    private volatile EventListener listener;
    private Media media;
    private VLCVideoLayout videoLayout;
    private State state = State.STOPPED;
    /** The time at clockBase, the uptime when it was last set. */
    private long timeMs;
    private long clockBase;
    private long lengthMs = -1;
    private float rate = 1f;
    private int volume = 100;
    private ScaleType scaleType = ScaleType.SURFACE_BEST_FIT;

    public MediaPlayer(LibVLC libVLC) {
        this.libVLC = libVLC;
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void attachViews(VLCVideoLayout layout, Object displayManager, boolean subtitles, boolean textureView) {
        videoLayout = layout;
    }

    public void detachViews() {
        videoLayout = null;
    }

    /** Nothing is drawn, so there is no surface to lay out again. */
    public void updateVideoSurfaces() {
    }

    public void setMedia(Media media) {
        handler.removeCallbacks(tick);
        this.media = media;
        state = State.STOPPED;
    }

    public boolean hasMedia() {
        return media != null;
    }

    public void play() {
        if (media == null || state == State.PLAYING) {
            return;
        }
        if (state != State.PAUSED) {
            timeMs = 0;
            lengthMs = media.openedLengthMs();
            raise(Event.Opening, 0);
            if (lengthMs >= 0) {
                raise(Event.LengthChanged, lengthMs);
            }
        }
        state = State.PLAYING;
        clockBase = SystemClock.uptimeMillis();
        raise(Event.Playing, 0);
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        if (state != State.PLAYING) {
            return;
        }
        timeMs = getTime();
        state = State.PAUSED;
        handler.removeCallbacks(tick);
        raise(Event.Paused, 0);
    }

    public void stop() {
        if (state == State.STOPPED) {
            return;
        }
        state = State.STOPPED;
        handler.removeCallbacks(tick);
        raise(Event.Stopped, 0);
    }

    public boolean isPlaying() {
        return state == State.PLAYING;
    }

    /** -1 while no media is open. */
    public long getTime() {
        if (state == State.STOPPED) {
            return -1;
        }
        long time = timeMs;
        if (state == State.PLAYING) {
            time += (long) ((SystemClock.uptimeMillis() - clockBase) * rate);
        }
        return lengthMs >= 0 ? Math.min(time, lengthMs) : time;
    }

    public void setTime(long time) {
        if (state == State.STOPPED) {
            return;
        }
        timeMs = Math.max(0, lengthMs >= 0 ? Math.min(time, lengthMs) : time);
        clockBase = SystemClock.uptimeMillis();
        raise(Event.TimeChanged, timeMs);
    }

    /** -1 while no media is open or its length is unknown. */
    public long getLength() {
        return state == State.STOPPED ? -1 : lengthMs;
    }

    public void setRate(float rate) {
        if (state == State.PLAYING) {
            timeMs = getTime();
            clockBase = SystemClock.uptimeMillis();
        }
        this.rate = rate;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public void setVideoScale(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    /** Nothing is decoded, so no video track is known. */
    public IMedia.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public void release() {
        handler.removeCallbacks(tick);
        listener = null;
        media = null;
        state = State.STOPPED;
    }

    private void tick() {
        if (state != State.PLAYING) {
            return;
        }
        long time = getTime();
        raise(Event.TimeChanged, time);
        if (lengthMs >= 0 && time >= lengthMs) {
            timeMs = lengthMs;
            state = State.ENDED;
            raise(Event.EndReached, 0);
        } else {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void raise(int type, long value) {
        Event event = new Event(type, value);
        handler.post(() -> {
            EventListener current = listener;
            if (current != null) {
                current.onEvent(event);
            }
        });
    }

    public enum ScaleType {
        SURFACE_BEST_FIT,
        SURFACE_FILL
    }

    public interface EventListener {
        void onEvent(Event event);
    }

    public static class Event {
        public static final int Opening = 1;
        public static final int Buffering = 2;
        public static final int Playing = 3;
        public static final int Paused = 4;
        public static final int Stopped = 5;
        public static final int EndReached = 6;
        public static final int EncounteredError = 7;
        public static final int TimeChanged = 8;
        public static final int LengthChanged = 9;
        public static final int Vout = 10;
        public static final int ESAdded = 11;
        public static final int ESSelected = 12;

        public final int type;
        private final long value;

        Event(int type, long value) {
            this.type = type;
            this.value = value;
        }

        public long getTimeChanged() {
            return value;
        }

        public long getLengthChanged() {
            return value;
        }

        /** This player buffers nothing, so a Buffering event is always complete. */
        public float getBuffering() {
            return 100f;
        }
    }
}
