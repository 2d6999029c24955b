/*
 * Takes RUM calls from Dart on one MethodChannel and routes each one by method name. Remote and
 * override settings are checked and then written through RumConfigStore, status comes from
 * RumBootstrap.statusMap, and a debug call can crash the process. The three debug methods get
 * TEST_ENV_REQUIRED before dispatch unless RumBootstrap.allowsDebugOverride is true. Each handler
 * answers result exactly once, with success(true), an error or notImplemented, and opens a new
 * RumConfigStore for each call.
 */
package com.calvono.pixverse.rum

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * MethodChannel handler for RUM config and debug helpers on the
 * `com.calvono/rum` channel.
 */
class RumMethodChannel(private val context: Context) : MethodChannel.MethodCallHandler {

    companion object {
        const val CHANNEL_NAME = "com.calvono/rum"
        const val DEBUG_NATIVE_CRASH_NAME = "pixverse_rum_debug_native_crash"
        private const val TAG = "PixVerseRum"
        private const val ERROR_INVALID_ARGS = "INVALID_ARGS"

        /** Registers the handler on [messenger] and returns the [MethodChannel] so callers can detach. */
        fun register(messenger: BinaryMessenger, context: Context): MethodChannel {
            val channel = MethodChannel(messenger, CHANNEL_NAME)
            // The handler is built with the application context, not the context passed in, so it
            // holds a context that outlives any single screen.
            channel.setMethodCallHandler(RumMethodChannel(context.applicationContext))
            return channel
        }
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // This gate runs before dispatch. A debug call in a build that does not allow it fails
        // here even if its arguments are bad, and unknown method names pass through to
        // notImplemented.
        if (call.method in setOf("setDebugOverride", "clearDebugOverride", "triggerNativeCrash") &&
            !RumBootstrap.allowsDebugOverride
        ) {
            result.error("TEST_ENV_REQUIRED", "Debug RUM methods require a test build", null)
            return
        }
        when (call.method) {
            "applyRemoteConfig" -> applyRemoteConfig(call, result)
            "setDebugOverride" -> setDebugOverride(call, result)
            "clearDebugOverride" -> {
                RumConfigStore(context).clearOverride()
                result.success(true)
            }
            "getStatus" -> result.success(RumBootstrap.statusMap(context))
            "triggerNativeCrash" -> triggerNativeCrash(call, result)
            else -> result.notImplemented()
        }
    }

    /**
     * If any of the five arguments is missing, the whole call fails with INVALID_ARGS and nothing
     * is written, so the remote keys never hold a partial update. sampleRate may be any Number and
     * is cut down by toInt, so 12.7 becomes 12; out-of-range values are clamped by writeRemote,
     * not rejected.
     */
    private fun applyRemoteConfig(call: MethodCall, result: MethodChannel.Result) {
        val enabled = call.argument<Boolean>("enabled")
        val sampleRate = call.argument<Number>("sampleRate")?.toInt()
        val environment = call.argument<String>("environment")
        val deviceId = call.argument<String>("deviceId")
        val hasRemote = call.argument<Boolean>("hasRemote")
        if (enabled == null || sampleRate == null || environment == null || deviceId == null || hasRemote == null) {
            result.error(
                ERROR_INVALID_ARGS,
                "applyRemoteConfig requires enabled/sampleRate/environment/deviceId/hasRemote",
                null,
            )
            return
        }
        RumConfigStore(context).writeRemote(enabled, sampleRate, hasRemote, environment, deviceId)
        result.success(true)
    }

    private fun setDebugOverride(call: MethodCall, result: MethodChannel.Result) {
        val enabledRaw = call.argument<Any?>("enabled")
        val sampleRateRaw = call.argument<Any?>("sampleRate")
        // Guard against a drifting Dart caller passing the wrong runtime type: `as?` in the
        // `?.toInt()` mapping below would silently return null and we'd write UNSET to disk —
        // the caller's "set" would become a "clear" with no error.
        if (enabledRaw != null && enabledRaw !is Boolean) {
            result.error("INVALID_ARGS", "enabled must be bool or null", null)
            return
        }
        if (sampleRateRaw != null && sampleRateRaw !is Number) {
            result.error("INVALID_ARGS", "sampleRate must be int or null", null)
            return
        }
        // Unlike applyRemoteConfig, an out-of-range rate is rejected here rather than clamped: 120
        // returns an error instead of being stored as 100. A null rate means no sample-rate
        // override.
        val sampleRate = (sampleRateRaw as? Number)?.toInt()
        if (sampleRate != null && sampleRate !in 0..100) {
            result.error("INVALID_ARGS", "sampleRate must be within 0..100", null)
            return
        }
        // By this point enabledRaw is either a Boolean or null, so the cast passes it through
        // unchanged; a null writes the unset marker for that field.
        RumConfigStore(context).writeOverride(enabledRaw as? Boolean, sampleRate)
        result.success(true)
    }

    /**
     * Debug-only helper that deliberately crashes the app, either on a dedicated
     * background thread or on the main looper.
     */
    private fun triggerNativeCrash(call: MethodCall, result: MethodChannel.Result) {
        // Only an explicit `true` selects the background thread; anything else crashes on main.
        val background = call.argument<Any?>("background") == true
        Log.i(TAG, "triggerNativeCrash scheduled background=$background")
        val crash = Runnable {
            throw RuntimeException("pixverse_rum_debug_native_crash")
        }
        // On the background path the new thread may throw before or after the reply below is sent,
        // and the exception is not caught on that thread.
        if (background) {
            Thread(crash, "pixverse-rum-debug-crash").start()
        } else {
            // Posting to the main looper delays the throw until this handler has returned, so
            // result.success(true) is sent before the crash.
            Handler(Looper.getMainLooper()).post(crash)
        }
        result.success(true)
    }
}
