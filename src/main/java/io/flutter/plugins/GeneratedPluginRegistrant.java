package io.flutter.plugins;

import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Registers the plugins that support the Android platform, in the form the Flutter tool generates
 * this file.
 */
@Keep
public final class GeneratedPluginRegistrant {
  private static final String TAG = "GeneratedPluginRegistrant";
  public static void registerWith(@NonNull FlutterEngine flutterEngine) {
    try {
      flutterEngine.getPlugins().add(new com.galremex.video_cache.VideoCachePlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin video_cache, com.galremex.video_cache.VideoCachePlugin", e);
    }
    try {
      flutterEngine.getPlugins().add(new com.belderio.video_player.BelderioFVideoPlayerPlugin());
    } catch (Exception e) {
      Log.e(TAG, "Error registering plugin belderio_f_video_player, com.belderio.video_player.BelderioFVideoPlayerPlugin", e);
    }
  }
}
