/*
 * Stand-in for Flutter's FlutterActivity (the engine and its renderer can't run here): it makes a
 * FlutterEngine, calls configureFlutterEngine, whose default registers the app's plugins through
 * io.flutter.plugins.GeneratedPluginRegistrant as Flutter does, attaches ActivityAware plugins,
 * forwards permission and activity results to them, and switches from the launch theme to the
 * NormalTheme the manifest names.
 */
package io.flutter.embedding.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Owns the stub engine for the activity's life: onCreate makes it, registers plugins and attaches
 * the activity, permission and activity results go to it, and onDestroy tears it down.
 */
public class FlutterActivity extends Activity {
    private static final String TAG = "FlutterActivity";
    private static final String NORMAL_THEME_META_DATA_KEY = "io.flutter.embedding.android.NormalTheme";

    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        switchLaunchThemeForNormalTheme();
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
        flutterEngine.attachToActivity(this);
        // The content is an empty FrameLayout, unlike Flutter, whose FlutterView draws the Dart
        // UI.
        setContentView(new FrameLayout(this));
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (ClassNotFoundException e) {
            Log.w(TAG, "No GeneratedPluginRegistrant: no plugins registered");
        } catch (ReflectiveOperationException e) {
            Log.e(TAG, "Registering the app's plugins failed", e);
        }
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        flutterEngine.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        flutterEngine.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        flutterEngine.destroy();
        super.onDestroy();
    }

    private void switchLaunchThemeForNormalTheme() {
        try {
            ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            int normalTheme = info.metaData == null ? 0 : info.metaData.getInt(NORMAL_THEME_META_DATA_KEY, 0);
            if (normalTheme != 0) setTheme(normalTheme);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Could not read the NormalTheme meta-data");
        }
    }
}
