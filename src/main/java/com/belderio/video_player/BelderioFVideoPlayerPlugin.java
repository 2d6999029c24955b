/*
 * Bridges a Flutter method channel to LibVLC players that decode video in software and draw into
 * Android platform views. The view factory builds one player for each platform view id and records
 * it in a shared map. Incoming channel calls look the player up by the "viewId" argument and
 * forward to it, answering 0 or null when the id is unknown. Each player turns LibVLC events and
 * cache-manager callbacks into "state", "progress" and "cache" events, sent back over the same
 * channel on the main thread. A player can switch from its URL to a completed local cache file
 * when seeking or looping, and keeps volume, speed and fit across the switch.
 */
package com.belderio.video_player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.VLCVideoLayout;

/**
 * The plugin instance owns the channel, the cache manager and the player registry.
 * onAttachedToEngine must run before any view is created, because each view reads
 * softwareCacheManager in its constructor.
 */
public final class BelderioFVideoPlayerPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    private static final String CHANNEL = "belderio_f_video_player/libvlc_software";
    private static final String VIEW_TYPE = "belderio_f_video_player/libvlc_software_view";

    /**
     * Keyed by platform view id. A concurrent map is used so that dispose can remove entries
     * through unregisterPlayer while onDetachedFromEngine is iterating the values.
     */
    private final Map<Integer, LibVlcSoftwarePlatformView> players = new ConcurrentHashMap<>();
    /**
     * Moves channel events and cache callbacks onto the main looper, where Flutter channel calls
     * have to run.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private MethodChannel channel;
    private SoftwareVideoCacheManager softwareCacheManager;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        // Created before the view factory is registered, so every view built afterwards gets a
        // live cache manager.
        softwareCacheManager = new SoftwareVideoCacheManager(binding.getApplicationContext());
        channel = new MethodChannel(binding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
        binding.getPlatformViewRegistry().registerViewFactory(VIEW_TYPE, new LibVlcPlatformViewFactory(this));
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Each dispose removes its own entry through unregisterPlayer during this loop. The
        // concurrent map's weakly consistent iterator allows that without a
        // ConcurrentModificationException.
        for (LibVlcSoftwarePlatformView player : players.values()) {
            player.dispose();
        }
        players.clear();
        if (channel != null) {
            channel.setMethodCallHandler(null);
        }
        channel = null;
        // Shut down only after all players are disposed, since each player's dispose still calls
        // release and clearCacheForUrl on this manager.
        if (softwareCacheManager != null) {
            softwareCacheManager.shutdown();
        }
        softwareCacheManager = null;
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Every control call replies success even when viewId matches no player, so calls that
        // arrive after disposal are ignored instead of failing. Any exception thrown by a player
        // is returned as a libvlc_software_error.
        try {
            switch (call.method) {
                case "play":
                    LibVlcSoftwarePlatformView player = playerOrNull(call);
                    if (player != null) {
                        player.play();
                    }
                    result.success(null);
                    break;
                case "pause":
                    player = playerOrNull(call);
                    if (player != null) {
                        player.pause();
                    }
                    result.success(null);
                    break;
                case "stop":
                    player = playerOrNull(call);
                    if (player != null) {
                        player.stop();
                    }
                    result.success(null);
                    break;
                case "seekTo":
                    player = playerOrNull(call);
                    if (player != null) {
                        player.seekTo(longArg(call, "positionMs", 0L));
                    }
                    result.success(null);
                    break;
                case "setLooping":
                    player = playerOrNull(call);
                    if (player != null) {
                        player.setLooping(boolArg(call, "looping", false));
                    }
                    result.success(null);
                    break;
                case "setVolume":
                    player = playerOrNull(call);
                    if (player != null) {
                        player.setVolume(doubleArg(call, "volume", 1.0));
                    }
                    result.success(null);
                    break;
                case "setPlaybackSpeed":
                    player = playerOrNull(call);
                    if (player != null) {
                        player.setPlaybackSpeed(doubleArg(call, "speed", 1.0));
                    }
                    result.success(null);
                    break;
                case "setFit":
                    player = playerOrNull(call);
                    if (player != null) {
                        player.setFit(stringArg(call, "fit", "fit"));
                    }
                    result.success(null);
                    break;
                case "getPosition":
                    player = playerOrNull(call);
                    // Position and duration are narrowed to int milliseconds; an unknown player
                    // reports 0.
                    result.success(player == null ? 0 : (int) player.getPositionMs());
                    break;
                case "getDuration":
                    player = playerOrNull(call);
                    result.success(player == null ? 0 : (int) player.getDurationMs());
                    break;
                case "dispose":
                    // Removing the entry before dispose means later calls with this id find no
                    // player. dispose then calls unregisterPlayer, which finds nothing left to
                    // remove.
                    LibVlcSoftwarePlatformView removed = players.remove(intArg(call, "viewId", -1));
                    if (removed != null) {
                        removed.dispose();
                    }
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
            }
        } catch (Exception error) {
            result.error("libvlc_software_error", error.getMessage(), null);
        }
    }

    /**
     * Called by the factory for every created view; a second view with the same id replaces the
     * stored entry.
     */
    private void registerPlayer(int viewId, LibVlcSoftwarePlatformView player) {
        players.put(viewId, player);
    }

    private void unregisterPlayer(int viewId, LibVlcSoftwarePlatformView player) {
        // The two-argument remove drops the entry only while it still maps to this player, so a
        // disposed view cannot evict a newer view registered under the same id.
        players.remove(viewId, player);
    }

    private LibVlcSoftwarePlatformView playerOrNull(@NonNull MethodCall call) {
        // A missing viewId falls back to -1, and the lookup returns whatever is stored under that
        // key, normally nothing.
        int viewId = intArg(call, "viewId", -1);
        return players.get(viewId);
    }

    private void emitEvent(int viewId, String event, Map<String, Object> payload) {
        // The channel is read once into a local, so the posted task keeps using it even if detach
        // later nulls the field. Events emitted after detach are dropped here.
        MethodChannel currentChannel = channel;
        if (currentChannel == null) {
            return;
        }
        // Payload entries are copied after viewId and event, so a payload key with either name
        // would overwrite them.
        Map<String, Object> values = new HashMap<>();
        values.put("viewId", viewId);
        values.put("event", event);
        if (payload != null) {
            values.putAll(payload);
        }
        // Always posted, even when already on the main thread, so events reach Dart in the order
        // they were emitted.
        mainHandler.post(() -> currentChannel.invokeMethod("onSoftwareEvent", values));
    }

    private static int intArg(@NonNull MethodCall call, String key, int defaultValue) {
        // The standard codec can deliver integers as Integer or Long, so values are read through
        // Number.
        Number value = call.argument(key);
        return value == null ? defaultValue : value.intValue();
    }

    private static long longArg(@NonNull MethodCall call, String key, long defaultValue) {
        Number value = call.argument(key);
        return value == null ? defaultValue : value.longValue();
    }

    private static double doubleArg(@NonNull MethodCall call, String key, double defaultValue) {
        Number value = call.argument(key);
        return value == null ? defaultValue : value.doubleValue();
    }

    private static boolean boolArg(@NonNull MethodCall call, String key, boolean defaultValue) {
        Boolean value = call.argument(key);
        return value == null ? defaultValue : value;
    }

    private static String stringArg(@NonNull MethodCall call, String key, String defaultValue) {
        String value = call.argument(key);
        return value == null ? defaultValue : value;
    }

    private static final class LibVlcPlatformViewFactory extends PlatformViewFactory {
        private final BelderioFVideoPlayerPlugin plugin;

        LibVlcPlatformViewFactory(BelderioFVideoPlayerPlugin plugin) {
            // Creation arguments are decoded with the standard message codec, so they arrive as a
            // Map when the Dart side passes one.
            super(StandardMessageCodec.INSTANCE);
            this.plugin = plugin;
        }

        @Override
        public PlatformView create(Context context, int viewId, Object args) {
            // Null or non-map arguments become an empty map, so every parameter falls back to its
            // default.
            Map<String, Object> params = args instanceof Map ? castMap(args) : new HashMap<>();
            LibVlcSoftwarePlatformView view = new LibVlcSoftwarePlatformView(context, viewId, params, plugin);
            plugin.registerPlayer(viewId, view);
            return view;
        }

        @SuppressWarnings("unchecked")
        private static Map<String, Object> castMap(Object value) {
            return (Map<String, Object>) value;
        }
    }

    /**
     * Each view holds one LibVLC instance and one media player, rendering into a VLCVideoLayout
     * inside a FrameLayout. Control methods do nothing after dispose; getDurationMs then returns
     * the last stored length.
     */
    private static final class LibVlcSoftwarePlatformView implements PlatformView {
        private final Context context;
        private final int viewId;
        private final BelderioFVideoPlayerPlugin plugin;
        private final FrameLayout rootView;
        private final VLCVideoLayout videoLayout;
        private final LibVLC libVLC;
        private final MediaPlayer mediaPlayer;
        private final SoftwareVideoCacheManager cacheManager;
        /**
         * Starts as the EMPTY subscription, so cancel can always be called without a null check.
         */
        private SoftwareVideoCacheManager.Subscription cacheSubscription = SoftwareVideoCacheManager.Subscription.EMPTY;

        private boolean disposed = false;
        private boolean looping;
        /**
         * Records whether the user last asked to play, so a cache switch during a seek can either
         * resume or stay paused.
         */
        private boolean playRequested = false;
        // Swallows the Stopped event caused by an internal source switch.
        private boolean suppressNextStopped = false;
        /**
         * Target position that the Playing event handler applies once and then clears; 0 means no
         * pending seek.
         */
        private long pendingInitialSeekMs;
        /**
         * Set when a source switch should land paused: the Playing handler pauses right after
         * applying the seek.
         */
        private boolean pauseAfterInitialSeek = false;
        private String originalUrl = "";
        private String currentMediaUri = "";
        private String cacheStatus = "none";
        private boolean currentSourceUsesCache = false;
        /**
         * The cache source the player currently reads from. It is handed back to the cache manager
         * whenever it is replaced or released.
         */
        private SoftwareVideoCacheManager.CacheSource activeCacheSource;
        private String fitMode = "fit";
        private double volume = 1.0;
        private double playbackSpeed = 1.0;
        private long durationMs = 0;
        /**
         * Incremented on every new media and every in-place seek, and sent with each event, so the
         * Dart side can tell events from before and after a switch.
         */
        private int sourceVersion = 0;
        private int videoWidth = 0;
        private int videoHeight = 0;
        private int videoBitrate = 0;
        private String videoCodec = "";

        LibVlcSoftwarePlatformView(Context context, int viewId, Map<String, Object> params, BelderioFVideoPlayerPlugin plugin) {
            this.context = context;
            this.viewId = viewId;
            this.plugin = plugin;
            this.looping = booleanParam(params, "looping", false);
            // Negative start positions are clamped to 0.
            this.pendingInitialSeekMs = Math.max(0L, longParam(params, "startPositionMs", 0L));
            this.cacheManager = plugin.softwareCacheManager;
            this.originalUrl = stringParam(params, "url", "");
            this.rootView = new FrameLayout(context);
            this.videoLayout = new VLCVideoLayout(context);
            rootView.addView(videoLayout, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
            ));

            // Instance-wide options: hardware decoding is off, and network sources get a 1000 ms
            // cache.
            ArrayList<String> options = new ArrayList<>();
            options.add("--no-video-title-show");
            options.add("--avcodec-hw=none");
            options.add("--network-caching=1000");
            this.libVLC = new LibVLC(context.getApplicationContext(), options);
            this.mediaPlayer = new MediaPlayer(libVLC);
            this.mediaPlayer.setEventListener(this::onPlayerEvent);
            // Attached without a display manager, without subtitles and without a texture view.
            this.mediaPlayer.attachViews(videoLayout, null, false, false);

            // Fit, volume and speed are applied before any media is set. Later source switches
            // reapply them after setMedia.
            setFit(stringParam(params, "fit", "fit"));
            setVolume(doubleParam(params, "volume", 1.0));
            setPlaybackSpeed(doubleParam(params, "playbackSpeed", 1.0));
            // Passing true lets a completed cache file already present for this URL be used as the
            // first source instead of the network URL.
            setMediaFromOriginal(true);
            // Cache preparation starts after the source is chosen. It resets cacheStatus to none,
            // and later statuses arrive through the callback.
            startCache(originalUrl);
            // Sent after the source is set, so the first state event already carries sourceVersion
            // and mediaUri.
            emitState("initialized");
            if (booleanParam(params, "autoPlay", false)) {
                play();
            }
        }

        @Override
        public View getView() {
            return rootView;
        }

        /**
         * Only the request is recorded here; the playing state is reported later, from LibVLC's
         * Playing event.
         */
        void play() {
            if (disposed) {
                return;
            }
            playRequested = true;
            mediaPlayer.play();
        }

        void pause() {
            if (disposed) {
                return;
            }
            playRequested = false;
            mediaPlayer.pause();
            // Emitted at once, without waiting; the later Paused event reports paused again with
            // the current position.
            emitState("paused");
        }

        void stop() {
            if (disposed) {
                return;
            }
            playRequested = false;
            mediaPlayer.stop();
            // Clears any pending start or seek target, so the next Playing event does not jump to
            // an old position.
            pendingInitialSeekMs = 0;
            emitProgress(0);
            emitState("stopped");
        }

        void seekTo(long positionMs) {
            if (disposed) {
                return;
            }
            // Negative targets clamp to 0. Unless the player is already playing, the target is
            // also stored as pending, so the next Playing event applies it as well.
            long safePosition = Math.max(0, positionMs);
            pendingInitialSeekMs = mediaPlayer.isPlaying() ? 0 : safePosition;
            // While the player still reads the network URL and a completed cache file exists, the
            // seek is carried out by switching to that file instead.
            if (switchToCompletedCacheForSeek(safePosition)) {
                return;
            }
            // An in-place seek still bumps sourceVersion, so events from before and after the jump
            // can be told apart.
            sourceVersion++;
            if (mediaPlayer.hasMedia()) {
                mediaPlayer.setTime(safePosition);
            }
            emitProgress(safePosition);
        }

        void setLooping(boolean looping) {
            this.looping = looping;
        }

        void setVolume(double value) {
            if (disposed) {
                return;
            }
            // Clamped to 0..1, then scaled to LibVLC's 0..100 volume; for example, 0.456 becomes
            // 45.6 and rounds to 46.
            volume = Math.max(0.0, Math.min(1.0, value));
            int vlcVolume = (int) Math.round(volume * 100.0);
            mediaPlayer.setVolume(vlcVolume);
        }

        void setPlaybackSpeed(double speed) {
            if (disposed) {
                return;
            }
            // Clamped to 0.25..4.0; for example, a requested 5.0 is stored and applied as 4.0.
            playbackSpeed = Math.max(0.25, Math.min(4.0, speed));
            mediaPlayer.setRate((float) playbackSpeed);
        }

        void setFit(String fit) {
            if (disposed) {
                return;
            }
            fitMode = fit;
            // Only the exact string "fill" stretches the video to the surface. Every other value,
            // including unknown ones, uses best fit.
            if ("fill".equals(fit)) {
                mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_FILL);
            } else {
                mediaPlayer.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT);
            }
            mediaPlayer.updateVideoSurfaces();
        }

        long getPositionMs() {
            if (disposed) {
                return 0;
            }
            // LibVLC reports a negative time when nothing is loaded, so the value is clamped to 0.
            return Math.max(0, mediaPlayer.getTime());
        }

        long getDurationMs() {
            if (disposed) {
                return durationMs;
            }
            long vlcDuration = mediaPlayer.getLength();
            // Uses LibVLC's length when it is positive, otherwise the last LengthChanged value.
            return vlcDuration > 0 ? vlcDuration : durationMs;
        }

        @Override
        public void dispose() {
            // Idempotent. The flag is set first, so player methods and events arriving during
            // teardown are ignored.
            if (disposed) {
                return;
            }
            disposed = true;
            // The order is: unregister so channel calls stop reaching this view, stop cache
            // callbacks, hand back the cache source, then have the manager clear the cache for
            // this URL.
            plugin.unregisterPlayer(viewId, this);
            cacheSubscription.cancel();
            releaseActiveCacheSource();
            cacheManager.clearCacheForUrl(originalUrl);
            try {
                // The listener is removed before stop, so the resulting Stopped event is never
                // handled.
                mediaPlayer.setEventListener(null);
                mediaPlayer.stop();
                mediaPlayer.detachViews();
            } finally {
                // Native resources are released even if stop or detach throws, the player before
                // the LibVLC instance it was built from.
                mediaPlayer.release();
                libVLC.release();
                rootView.removeAllViews();
            }
        }

        /**
         * Returns whether the cache was chosen. With allowCacheRead, a held cache source whose
         * file still exists is reused first; otherwise the manager is asked for a completed one.
         * An empty URL emits an error and leaves the current media untouched.
         */
        private boolean setMediaFromOriginal(boolean allowCacheRead) {
            if (originalUrl == null || originalUrl.isEmpty()) {
                emitError("A non-empty url is required.");
                return false;
            }
            SoftwareVideoCacheManager.CacheSource completed = null;
            if (allowCacheRead) {
                if (activeCacheSource != null && activeCacheSource.file.isFile()) {
                    completed = activeCacheSource;
                } else {
                    completed = cacheManager.tryRetainCompletedSource(originalUrl);
                }
            }
            return setMediaWithResolvedSource(completed);
        }

        private boolean setMediaWithResolvedSource(SoftwareVideoCacheManager.CacheSource resolvedSource) {
            // A null source means the network URL.
            String mediaUri = resolvedSource == null ? originalUrl : resolvedSource.uri;
            boolean usingCache = resolvedSource != null;
            // Each new media bumps sourceVersion and clears the video metadata, so details from
            // the old source are not reported.
            sourceVersion++;
            currentMediaUri = mediaUri;
            currentSourceUsesCache = usingCache;
            if (usingCache) {
                cacheStatus = "ready";
            }
            clearVideoMetadata();
            // Hands back the previous cache source, if it differs from the new one.
            updateActiveCacheSource(resolvedSource);
            Media media = new Media(libVLC, Uri.parse(mediaUri));
            // Hardware decoding is off for this media too. Local files get a 300 ms file cache and
            // network URLs a 1000 ms network cache.
            media.setHWDecoderEnabled(false, false);
            media.addOption(":avcodec-hw=none");
            media.addOption(usingCache ? ":file-caching=300" : ":network-caching=1000");
            mediaPlayer.setMedia(media);
            // The player holds its own reference after setMedia, so this Media handle is released
            // right away.
            media.release();
            // Reports the current cacheStatus, and includes the cache file only when the cache is
            // in use.
            emitCache(cacheStatus, usingCache && activeCacheSource != null ? activeCacheSource.file : null, null);
            return usingCache;
        }

        private void startCache(String url) {
            // Any earlier subscription is cancelled first, so only one set of callbacks is live.
            cacheSubscription.cancel();
            cacheStatus = "none";
            // Callbacks are posted to the main thread, and dropped if the view is disposed or the
            // URL no longer matches originalUrl.
            cacheSubscription = cacheManager.prepare(url, (sourceUrl, status, file, cacheError) -> plugin.mainHandler.post(() -> {
                if (disposed || !sourceUrl.equals(originalUrl)) {
                    return;
                }
                emitCache(status, file, cacheError);
            }));
        }

        /**
         * Returns true when the seek was handled here, including when the switch threw, so seekTo
         * does not also seek in place. Returns false once the player already reads from cache or
         * no completed file exists.
         */
        private boolean switchToCompletedCacheForSeek(long targetMs) {
            if (currentSourceUsesCache || originalUrl == null || originalUrl.isEmpty()) {
                return false;
            }
            SoftwareVideoCacheManager.CacheSource completed = cacheManager.tryRetainCompletedSource(originalUrl);
            if (completed == null) {
                return false;
            }
            // The play intent is captured before stop, so the new source either resumes or stays
            // paused as before.
            boolean shouldPlay = playRequested;
            // The stop below raises a Stopped event, and this flag makes the handler report
            // progress 0 instead of a stopped state. The flag is also cleared after 500 ms in case
            // no Stopped event arrives.
            suppressNextStopped = true;
            try {
                mediaPlayer.stop();
                // The target and the pause flag are consumed by the Playing handler once the file
                // opens.
                pendingInitialSeekMs = targetMs;
                pauseAfterInitialSeek = !shouldPlay;
                setMediaWithResolvedSource(completed);
                // Volume, speed and fit are reapplied after setMedia.
                setVolume(volume);
                setPlaybackSpeed(playbackSpeed);
                setFit(fitMode);
                emitProgress(targetMs);
                emitState("loading");
                // Always plays, so a Playing event fires and applies the seek.
                // pauseAfterInitialSeek then pauses at once if the user had not asked to play.
                mediaPlayer.play();
                plugin.mainHandler.postDelayed(() -> suppressNextStopped = false, 500L);
                return true;
            } catch (Exception error) {
                suppressNextStopped = false;
                pauseAfterInitialSeek = false;
                // If setMediaWithResolvedSource already adopted the source, it is released through
                // the active slot; otherwise it is handed back directly, so the retained source is
                // not left held.
                if (activeCacheSource == completed) {
                    releaseActiveCacheSource();
                } else {
                    cacheManager.release(completed);
                }
                emitError("LibVLC cache seek switch failed: " + error.getMessage());
                return true;
            }
        }

        private void updateActiveCacheSource(SoftwareVideoCacheManager.CacheSource source) {
            // The same source means there is nothing to hand back.
            if (activeCacheSource == source) {
                return;
            }
            SoftwareVideoCacheManager.CacheSource previous = activeCacheSource;
            activeCacheSource = source;
            if (previous != null) {
                cacheManager.release(previous);
            }
        }

        private void releaseActiveCacheSource() {
            updateActiveCacheSource(null);
            // Also marks the player as not using the cache, so a later seek may try switching to
            // the cache again.
            currentSourceUsesCache = false;
        }

        private void onPlayerEvent(MediaPlayer.Event event) {
            if (disposed) {
                return;
            }
            switch (event.type) {
                case MediaPlayer.Event.Opening:
                    emitState("loading");
                    break;
                case MediaPlayer.Event.Buffering:
                    emitBuffering(event.getBuffering());
                    break;
                case MediaPlayer.Event.Playing:
                    refreshVideoMetadata();
                    // A positive pending target is applied once and cleared before setTime, so
                    // later Playing events, such as a resume after pause, do not seek again.
                    // Example: startPositionMs 5000 gives setTime(5000) on the first Playing event
                    // only.
                    if (pendingInitialSeekMs > 0) {
                        long targetMs = pendingInitialSeekMs;
                        pendingInitialSeekMs = 0;
                        mediaPlayer.setTime(targetMs);
                    }
                    emitProgress(mediaPlayer.getTime());
                    // Set by a cache switch made while the user had not asked to play. The player
                    // seeks, then pauses immediately and reports paused.
                    if (pauseAfterInitialSeek) {
                        pauseAfterInitialSeek = false;
                        mediaPlayer.pause();
                        emitState("paused");
                    } else {
                        emitState("playing");
                    }
                    break;
                case MediaPlayer.Event.Paused:
                    emitProgress(mediaPlayer.getTime());
                    emitState("paused");
                    break;
                case MediaPlayer.Event.Stopped:
                    // Swallows the Stopped event caused by an internal source switch, reporting
                    // position 0 instead of a stopped state.
                    if (suppressNextStopped) {
                        suppressNextStopped = false;
                        emitProgress(0);
                    } else {
                        emitProgress(mediaPlayer.getTime());
                        emitState("stopped");
                    }
                    break;
                case MediaPlayer.Event.EndReached:
                    // With looping on, the source is reloaded instead of reporting completion, and
                    // playRequested stays true.
                    if (looping) {
                        restartLoopingPlayback();
                    } else {
                        playRequested = false;
                        // The last LengthChanged value is reported as the final position.
                        emitProgress(durationMs);
                        emitState("completed");
                    }
                    break;
                case MediaPlayer.Event.EncounteredError:
                    playRequested = false;
                    emitError("LibVLC encountered a playback error.");
                    break;
                case MediaPlayer.Event.TimeChanged:
                    emitProgress(event.getTimeChanged());
                    break;
                case MediaPlayer.Event.LengthChanged:
                    // A negative length is stored as 0.
                    durationMs = Math.max(0, event.getLengthChanged());
                    refreshVideoMetadata();
                    emitProgress(mediaPlayer.getTime());
                    break;
                case MediaPlayer.Event.Vout:
                    // Video output has appeared, so the track dimensions may now be readable.
                    refreshVideoMetadata();
                    emitState("initialized");
                    break;
                case MediaPlayer.Event.ESAdded:
                case MediaPlayer.Event.ESSelected:
                    refreshVideoMetadata();
                    emitProgress(mediaPlayer.getTime());
                    break;
                default:
                    break;
            }
        }

        private void restartLoopingPlayback() {
            if (originalUrl == null || originalUrl.isEmpty()) {
                emitError("Looping playback has no source url.");
                return;
            }
            // Set before posting, so a Stopped event handled before the task runs is also
            // swallowed. If the view was disposed or looping was turned off in the meantime, the
            // task resets the flag and does nothing.
            suppressNextStopped = true;
            plugin.mainHandler.post(() -> {
                if (disposed || !looping) {
                    suppressNextStopped = false;
                    return;
                }
                try {
                    mediaPlayer.stop();
                    pendingInitialSeekMs = 0;
                    pauseAfterInitialSeek = false;
                    // Reloads from the original URL, preferring a completed cache file, and starts
                    // again at 0.
                    setMediaFromOriginal(true);
                    setVolume(volume);
                    setPlaybackSpeed(playbackSpeed);
                    setFit(fitMode);
                    emitProgress(0);
                    emitState("loading");
                    mediaPlayer.play();
                    // Clears the suppression after 500 ms in case the stop produced no Stopped
                    // event.
                    plugin.mainHandler.postDelayed(() -> suppressNextStopped = false, 500L);
                } catch (Exception error) {
                    suppressNextStopped = false;
                    emitError("LibVLC loop restart failed: " + error.getMessage());
                }
            });
        }

        private void emitState(String state) {
            Map<String, Object> values = new HashMap<>();
            values.put("state", state);
            // Every state event carries the current position and duration, plus the shared source
            // fields.
            values.put("positionMs", getPositionMs());
            values.put("durationMs", getDurationMs());
            appendSourceInfo(values);
            plugin.emitEvent(viewId, "state", values);
        }

        private void emitBuffering(float buffering) {
            Map<String, Object> values = new HashMap<>();
            // Reports playing only when buffering has reached 100% and the player is actually
            // playing; anything else is shown as loading.
            values.put("state", buffering >= 100.0f && mediaPlayer.isPlaying() ? "playing" : "loading");
            values.put("buffering", buffering);
            values.put("positionMs", getPositionMs());
            values.put("durationMs", getDurationMs());
            appendSourceInfo(values);
            plugin.emitEvent(viewId, "state", values);
        }

        private void emitProgress(long positionMs) {
            Map<String, Object> values = new HashMap<>();
            // Negative positions clamp to 0; stop and switches pass 0 explicitly.
            values.put("positionMs", Math.max(0, positionMs));
            values.put("durationMs", getDurationMs());
            appendSourceInfo(values);
            plugin.emitEvent(viewId, "progress", values);
        }

        private void emitError(String message) {
            Map<String, Object> values = new HashMap<>();
            values.put("state", "error");
            values.put("error", message);
            values.put("positionMs", getPositionMs());
            values.put("durationMs", getDurationMs());
            appendSourceInfo(values);
            plugin.emitEvent(viewId, "state", values);
        }

        private void emitCache(String status, File file, String error) {
            // Records the status, so later events report it in their cacheStatus field.
            cacheStatus = status;
            Map<String, Object> values = new HashMap<>();
            values.put("cacheStatus", status);
            values.put("positionMs", getPositionMs());
            values.put("durationMs", getDurationMs());
            appendSourceInfo(values);
            if (file != null) {
                values.put("cacheUri", Uri.fromFile(file).toString());
            }
            if (error != null) {
                values.put("cacheError", error);
            }
            plugin.emitEvent(viewId, "cache", values);
        }

        private void appendSourceInfo(Map<String, Object> values) {
            // Metadata is re-read whenever width, height or codec is still missing; a missing
            // bitrate alone does not trigger a re-read.
            if (videoWidth <= 0 || videoHeight <= 0 || videoCodec.isEmpty()) {
                refreshVideoMetadata();
            }
            // usingCache, cacheStatus, sourceVersion and mediaUri are always sent. Width and
            // height are sent together only when both are positive, and codec and bitrate only
            // when known.
            values.put("usingCache", currentSourceUsesCache);
            values.put("cacheStatus", cacheStatus);
            values.put("sourceVersion", sourceVersion);
            values.put("mediaUri", currentMediaUri);
            if (videoWidth > 0 && videoHeight > 0) {
                values.put("width", videoWidth);
                values.put("height", videoHeight);
            }
            if (!videoCodec.isEmpty()) {
                values.put("codec", videoCodec);
            }
            if (videoBitrate > 0) {
                values.put("bitrate", videoBitrate);
            }
        }

        private void clearVideoMetadata() {
            videoWidth = 0;
            videoHeight = 0;
            videoBitrate = 0;
            videoCodec = "";
        }

        /**
         * Only positive or non-empty track values overwrite the fields, so a missing value keeps
         * the earlier one until clearVideoMetadata resets them on a source change. Exceptions
         * while reading the track are ignored.
         */
        private void refreshVideoMetadata() {
            if (disposed) {
                return;
            }
            try {
                IMedia.VideoTrack track = mediaPlayer.getCurrentVideoTrack();
                if (track == null) {
                    return;
                }
                if (track.width > 0) {
                    videoWidth = track.width;
                }
                if (track.height > 0) {
                    videoHeight = track.height;
                }
                if (track.codec != null && !track.codec.isEmpty()) {
                    videoCodec = track.codec;
                }
                if (track.bitrate > 0) {
                    videoBitrate = track.bitrate;
                }
            } catch (Exception ignored) {
            }
        }

        private static String stringParam(Map<String, Object> params, String key, String defaultValue) {
            Object value = params.get(key);
            // Values of the wrong type fall back to the default. For example, a url passed as a
            // number becomes the empty string, which setMediaFromOriginal reports as an error.
            return value instanceof String ? (String) value : defaultValue;
        }

        private static boolean booleanParam(Map<String, Object> params, String key, boolean defaultValue) {
            Object value = params.get(key);
            return value instanceof Boolean ? (Boolean) value : defaultValue;
        }

        private static long longParam(Map<String, Object> params, String key, long defaultValue) {
            Object value = params.get(key);
            // Any Number is accepted, so ints and longs from the codec both work; a double is
            // truncated, as in 1500.9 becoming 1500.
            return value instanceof Number ? ((Number) value).longValue() : defaultValue;
        }

        private static double doubleParam(Map<String, Object> params, String key, double defaultValue) {
            Object value = params.get(key);
            return value instanceof Number ? ((Number) value).doubleValue() : defaultValue;
        }
    }
}
