/*
 * Hosts the Flutter UI and connects Dart to native Android features through method channels that
 * are all created in configureFlutterEngine: TikTok video sharing, SMS sharing, installed-app
 * checks, the install-referrer and RUM channels, and two deferred deep link sources. For the
 * Firebase source, Dart pulls the stored link with getDeferredDeepLink, is pushed later changes by
 * a SharedPreferences listener, and clears the stored link with ackDeferredDeepLink once it has
 * handled it. For the Facebook source, the SDK is asked at most once while a flag in private prefs
 * is set, and the result is pushed to Dart or held in fbDeferredPending. Channels are assigned
 * before the listener and the fetch start, and onDestroy unregisters the listener and drops the
 * channels.
 */
package com.calvono.pixverse

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.util.Log

import androidx.core.content.FileProvider

import com.facebook.FacebookSdk
import com.facebook.applinks.AppLinkData
import com.calvono.pixverse.attribution.GooglePlayInstallReferrerChannel
import com.calvono.pixverse.rum.RumMethodChannel

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.io.File

class MainActivity : FlutterActivity() {
    private val TAG_FIREBASE_DDL = "FirebaseDeferredDDL"
    private val TIKTOK_M_PACKAGE = "com.zhiliaoapp.musically"
    private val CHANNEL_SHARE_TIKTOK = "com.calvono/share_tiktok"
    private val CHANNEL_CHECK_INSTALL = "app.check.install"
    private val CHANNEL_SHARE_MESSAGE = "pixverse/share_message"
    private val CHANNEL_FB_DEFERRED_DEEPLINK = "fb_deferred_deeplink"
    private val CHANNEL_FIREBASE_DEFERRED_DEEPLINK = "firebase_deferred_deeplink"
    private val FB_DEFERRED_PREFS = "fb_deferred_deeplink_prefs"
    private val FB_DEFERRED_FETCHED_KEY = "fb_deferred_deeplink_fetched"
    /**
     * Private preferences file holding the pending Firebase deferred link under FIREBASE_DDL_KEY;
     * this class reads, watches and clears it but never writes a link into it.
     */
    private val FIREBASE_DDL_PREFS = "google.analytics.deferred.deeplink.prefs"
    private val FIREBASE_DDL_KEY = "deeplink"
    private val FIREBASE_DDL_TIMESTAMP_KEY = "timestamp"
    /**
     * The RESULT keys name entries of the maps sent to Dart; the deeplink result key has the same
     * text as the prefs key but belongs to the map, not the prefs file.
     */
    private val FIREBASE_DDL_RESULT_STATUS_KEY = "status"
    private val FIREBASE_DDL_RESULT_DEEPLINK_KEY = "deeplink"
    private val FIREBASE_DDL_RESULT_SOURCE_KEY = "source"
    private val FIREBASE_DDL_RESULT_ERROR_KEY = "error"
    private val FIREBASE_DDL_STATUS_FOUND = "found"
    private val FIREBASE_DDL_STATUS_EMPTY = "empty"
    private val FIREBASE_DDL_STATUS_LOCAL_READ_ERROR = "local_read_error"
    /**
     * Facebook link that arrived while fbDeferredChannel was null; configureFlutterEngine delivers
     * it and clears it once the channel exists.
     */
    private var fbDeferredPending: String? = null
    private var fbDeferredChannel: MethodChannel? = null
    private var firebaseDeferredChannel: MethodChannel? = null
    private var firebaseDeferredPrefs: SharedPreferences? = null
    /**
     * Kept in fields so onDestroy can unregister it; SharedPreferences holds listeners only
     * weakly, so this field is also what keeps the listener alive.
     */
    private var firebaseDeferredListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        GooglePlayInstallReferrerChannel.register(
            context = this,
            messenger = flutterEngine.dartExecutor.binaryMessenger,
        )

        // 通道：分享到 ShareTikTok
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_SHARE_TIKTOK
        ).setMethodCallHandler { call, result ->
            if (call.method == "share_tiktok") {
                shareTikTok(call, result)
            } else {
                result.notImplemented()
            }
        }

        // 通道：检查应用是否安装
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_CHECK_INSTALL
        ).setMethodCallHandler { call, result ->
            if (call.method == "isAppInstalled") {
                val packageName = call.argument<String>("packageName")
                if (packageName.isNullOrBlank()) {
                    result.error("INVALID_PACKAGE", "Package name is null or empty", null)
                    return@setMethodCallHandler
                }
                result.success(isAppInstalled(this, packageName))
            } else {
                result.notImplemented()
            }
        }

        // Assigned before the listener is registered, so a prefs change that fires right away
        // already has a channel to push through.
        firebaseDeferredChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_FIREBASE_DEFERRED_DEEPLINK
        ).also { channel ->
            channel.setMethodCallHandler { call, result ->
                when (call.method) {
                    "getDeferredDeepLink" -> {
                        result.success(readFirebaseDeferredDeeplink())
                    }
                    "ackDeferredDeepLink" -> {
                        // Dart sends the handled link as the bare argument, not a map; a
                        // non-String argument becomes null and the ack returns false.
                        val deeplink = call.arguments as? String
                        result.success(ackFirebaseDeferredDeeplink(deeplink))
                    }
                    else -> result.notImplemented()
                }
            }
        }
        // Guarded inside, so configuring the engine again does not add a second listener.
        registerFirebaseDeferredDeepLinkListener()
        Log.d(TAG_FIREBASE_DDL, "Firebase deferred deep link channel registered")

        // FB 延迟深链通道
        fbDeferredChannel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_FB_DEFERRED_DEEPLINK
        )
        // Flush a link that arrived before this channel existed, then clear it so it is sent only
        // once.
        fbDeferredPending?.let {
            fbDeferredChannel?.invokeMethod("onDeferredDeepLink", it)
            fbDeferredPending = null
        }
        // Runs after fbDeferredChannel is set, so a fetched link normally goes straight to Dart
        // rather than into fbDeferredPending.
        maybeFetchFacebookDeferredDeepLink()

        // 通道：分享 SMS
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL_SHARE_MESSAGE
        ).setMethodCallHandler { call, result ->
            if (call.method == "share") {
                shareSms(call, result)
            } else {
                result.notImplemented()
            }
        }

        RumMethodChannel.register(
            messenger = flutterEngine.dartExecutor.binaryMessenger,
            context = this,
        )
    }

    override fun onDestroy() {
        // Unregister before dropping the references so the listener stops firing; with the
        // channels null, a late Firebase push does nothing and a late Facebook link is stored in
        // fbDeferredPending.
        firebaseDeferredListener?.let { listener ->
            firebaseDeferredPrefs?.unregisterOnSharedPreferenceChangeListener(listener)
        }
        firebaseDeferredListener = null
        firebaseDeferredPrefs = null
        firebaseDeferredChannel = null
        fbDeferredChannel = null
        super.onDestroy()
    }

    /**
     * Snapshot read for Dart's pull: a stored "x" gives {status: found, deeplink: x, source:
     * getDeferredDeepLink}; null or blank gives status empty with no deeplink entry; any exception
     * gives local_read_error with the message or the exception class name.
     */
    private fun readFirebaseDeferredDeeplink(): Map<String, String> {
        return try {
            val prefs = getSharedPreferences(FIREBASE_DDL_PREFS, Context.MODE_PRIVATE)
            val deeplink = prefs.getString(FIREBASE_DDL_KEY, null)
            Log.d(TAG_FIREBASE_DDL, "read deeplink from prefs: $deeplink")
            firebaseDeferredResult(
                status = if (deeplink.isNullOrBlank()) {
                    FIREBASE_DDL_STATUS_EMPTY
                } else {
                    FIREBASE_DDL_STATUS_FOUND
                },
                deeplink = deeplink,
                source = "getDeferredDeepLink",
            )
        } catch (ex: Exception) {
            Log.d(TAG_FIREBASE_DDL, "read deeplink failed: ${ex.message}")
            firebaseDeferredResult(
                status = FIREBASE_DDL_STATUS_LOCAL_READ_ERROR,
                source = "getDeferredDeepLink",
                error = ex.message ?: ex.javaClass.simpleName,
            )
        }
    }

    /**
     * Blank optional values are left out instead of sent as empty strings, e.g. status empty with
     * deeplink "" yields only status and source.
     */
    private fun firebaseDeferredResult(
        status: String,
        deeplink: String? = null,
        source: String? = null,
        error: String? = null,
    ): Map<String, String> {
        return buildMap {
            put(FIREBASE_DDL_RESULT_STATUS_KEY, status)
            if (!deeplink.isNullOrBlank()) {
                put(FIREBASE_DDL_RESULT_DEEPLINK_KEY, deeplink)
            }
            if (!source.isNullOrBlank()) {
                put(FIREBASE_DDL_RESULT_SOURCE_KEY, source)
            }
            if (!error.isNullOrBlank()) {
                put(FIREBASE_DDL_RESULT_ERROR_KEY, error)
            }
        }
    }

    /**
     * Compare-and-clear: the stored link is removed only if it still equals what Dart handled, so
     * if prefs hold "B" when Dart acks "A", false is returned and "B" survives for the next read
     * or push.
     */
    private fun ackFirebaseDeferredDeeplink(deeplink: String?): Boolean {
        return try {
            if (deeplink.isNullOrBlank()) {
                return false
            }
            val prefs = getSharedPreferences(FIREBASE_DDL_PREFS, Context.MODE_PRIVATE)
            val currentDeeplink = prefs.getString(FIREBASE_DDL_KEY, null)
            if (currentDeeplink != deeplink) {
                Log.d(TAG_FIREBASE_DDL, "skip ack because prefs deeplink changed: $currentDeeplink")
                return false
            }
            // The link and its timestamp are removed together; apply updates memory at once and
            // writes to disk in the background.
            prefs.edit()
                .remove(FIREBASE_DDL_KEY)
                .remove(FIREBASE_DDL_TIMESTAMP_KEY)
                .apply()
            Log.d(TAG_FIREBASE_DDL, "ack deeplink and clear prefs: $deeplink")
            true
        } catch (ex: Exception) {
            false
        }
    }

    private fun registerFirebaseDeferredDeepLinkListener() {
        // A non-null listener means registration already happened on this instance.
        if (firebaseDeferredListener != null) return
        val prefs: SharedPreferences
        try {
            prefs = getSharedPreferences(FIREBASE_DDL_PREFS, Context.MODE_PRIVATE)
        } catch (ex: Exception) {
            Log.d(TAG_FIREBASE_DDL, "get prefs for listener failed: ${ex.message}")
            pushFirebaseDeferredDeepLinkReadError("register_listener", ex.message ?: ex.javaClass.simpleName)
            return
        }
        firebaseDeferredPrefs = prefs
        firebaseDeferredListener =
            SharedPreferences.OnSharedPreferenceChangeListener { changedPrefs, key ->
                Log.d(TAG_FIREBASE_DDL, "prefs changed key: $key")
                // Any other key changing in this file is ignored.
                if (key != FIREBASE_DDL_KEY) return@OnSharedPreferenceChangeListener
                val deeplink = try {
                    changedPrefs.getString(FIREBASE_DDL_KEY, null)
                } catch (ex: Exception) {
                    Log.d(TAG_FIREBASE_DDL, "listener read deeplink failed: ${ex.message}")
                    pushFirebaseDeferredDeepLinkReadError("prefs_listener", ex.message ?: ex.javaClass.simpleName)
                    return@OnSharedPreferenceChangeListener
                }
                Log.d(TAG_FIREBASE_DDL, "listener read deeplink: $deeplink")
                // Removal or a blank value is not pushed, so the clear made by
                // ackFirebaseDeferredDeeplink does not echo back to Dart.
                if (!deeplink.isNullOrBlank()) {
                    pushFirebaseDeferredDeepLink(deeplink)
                }
            }
        firebaseDeferredListener?.let { prefs.registerOnSharedPreferenceChangeListener(it) }
        Log.d(TAG_FIREBASE_DDL, "SharedPreferences listener registered")
    }

    private fun pushFirebaseDeferredDeepLink(deeplink: String) {
        // Flutter method channels must be invoked on the main thread, and listener callbacks are
        // not guaranteed to arrive there.
        runOnUiThread {
            Log.d(TAG_FIREBASE_DDL, "push deeplink to Flutter: $deeplink")
            firebaseDeferredChannel?.invokeMethod("onDeferredDeepLink", deeplink)
        }
    }

    /**
     * Failures are reported on a separate Dart method, using the same map shape as a failed
     * getDeferredDeepLink read but with the given source.
     */
    private fun pushFirebaseDeferredDeepLinkReadError(source: String, error: String) {
        runOnUiThread {
            firebaseDeferredChannel?.invokeMethod(
                "onDeferredDeepLinkReadError",
                firebaseDeferredResult(
                    status = FIREBASE_DDL_STATUS_LOCAL_READ_ERROR,
                    source = source,
                    error = error,
                ),
            )
        }
    }

    /**
     * The flag is written before fetching, so the SDK is asked only once even if that fetch fails
     * or finds nothing, until the app's data is cleared.
     */
    private fun maybeFetchFacebookDeferredDeepLink() {
        val prefs = getSharedPreferences(FB_DEFERRED_PREFS, Context.MODE_PRIVATE)
        val fetched = prefs.getBoolean(FB_DEFERRED_FETCHED_KEY, false)
        if (fetched) return
        prefs.edit().putBoolean(FB_DEFERRED_FETCHED_KEY, true).apply()
        fetchFacebookDeferredDeepLink()
    }

    private fun fetchFacebookDeferredDeepLink() {
        // Enables and forces initialization of the Facebook SDK before asking it for deferred app
        // link data.
        FacebookSdk.setAutoInitEnabled(true)
        FacebookSdk.fullyInitialize()
        try {
            // The callback is asynchronous and receives null when there is no deferred link; blank
            // URIs are dropped.
            AppLinkData.fetchDeferredAppLinkData(this) { appLinkData ->
                val uri = appLinkData?.targetUri?.toString()
                if (!uri.isNullOrBlank()) {
                    pushFacebookDeferredDeepLink(uri)
                }
            }
        } catch (_: Exception) {
            // Failures of the deferred app link fetch are ignored.
        }
    }

    /**
     * Posted to the main thread; if no channel exists yet, the newest link replaces any earlier
     * pending one.
     */
    private fun pushFacebookDeferredDeepLink(uri: String) {
        runOnUiThread {
            val channel = fbDeferredChannel
            if (channel != null) {
                channel.invokeMethod("onDeferredDeepLink", uri)
            } else {
                fbDeferredPending = uri
            }
        }
    }

    // --------------------- 分享 SMS ---------------------
    private fun shareSms(call: MethodCall, result: MethodChannel.Result) {
        // An absent content argument gives an empty message body rather than an error.
        val content = call.argument<String>("content") ?: ""
        // SENDTO with a bare smsto: address opens an SMS composer with no recipient filled in; the
        // same text goes in both extras.
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("smsto:") // 核心：专门跳转到短信应用
            putExtra("sms_body", content) // 短信正文
            putExtra(Intent.EXTRA_TEXT, content) // 兼容部分手机
        }
        try {
            startActivity(intent)
            // "launched" means only that the composer was started, not that a message was sent.
            result.success("launched")
        } catch (e: ActivityNotFoundException) {
            result.error("UNAVAILABLE", "SMS composer is unavailable", null)
        }
    }

    // --------------------- 分享 TikTok ---------------------
    private fun shareTikTok(call: MethodCall, result: MethodChannel.Result) {
        val filePath = call.argument<String>("filePath")
        // A missing or blank path is rejected before FileProvider is asked for a URI.
        if (filePath.isNullOrBlank()) {
            result.error("INVALID_FILE_PATH", "File path is null or empty", null)
            return
        }

        val file = File(filePath)
        // Calculate the URI of the video using FileProvider
        val uriToVideo = FileProvider.getUriForFile(
            this,
            "com.calvono.pixverse.calvono.share.fileprovider",
            file
        )

        // Create a new Intent
        val mIntent = Intent().apply {
            action = Intent.ACTION_SEND
            // Restricts the share to the package in TIKTOK_M_PACKAGE instead of showing a chooser.
            setPackage(TIKTOK_M_PACKAGE)
            putExtra(Intent.EXTRA_STREAM, uriToVideo)
            type = "video/*"
        }

        // Start the Activity for result
        startActivityForResult(mIntent, 61900)
        result.success(true)
    }

    // --------------------- 工具方法 ---------------------
    fun isAppInstalled(context: Context, packageName: String): Boolean {
        // Blank names short-circuit here when called directly; the channel handler already rejects
        // them with INVALID_PACKAGE.
        if (packageName.isBlank()) return false
        return try {
            // From API 33 the PackageInfoFlags overload is used; older releases take the int flags
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(
                    packageName,
                    PackageManager.PackageInfoFlags.of(0)
                )
            } else {
                context.packageManager.getPackageInfo(packageName, 0)
            }
            true
        } catch (_: PackageManager.NameNotFoundException) {
            // Fallback: a launch intent for the package counts as installed.
            context.packageManager.getLaunchIntentForPackage(packageName) != null
        } catch (_: Exception) {
            // Any other failure from the package manager counts as not installed.
            false
        }
    }
}
