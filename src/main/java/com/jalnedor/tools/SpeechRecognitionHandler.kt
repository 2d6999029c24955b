/*
 * Routes the "startListening" method call to a start that either runs at once or waits for the
 * RECORD_AUDIO answer, with the call and its Result parked in fields until then. The host has to
 * pass permission results to onRequestPermissionsResult and activity results to
 * handleSpeechActivityResult, because this class only reacts when those are called. The recognised
 * text goes to the sink set in onListen, so text that comes back while no Dart listener is
 * attached is dropped. setActivity has to have given an activity before a start can succeed.
 */
package com.jalnedor.tools

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.speech.RecognizerIntent

import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/**
 * Speech recognition through Android's RecognizerIntent, started from the activity.
 * "startListening" (optional argument "locale", e.g. "en-US") asks for RECORD_AUDIO first when it
 * is not granted and replies true once the recognizer has started; the recognised text then
 * arrives as an event on the speech events stream.
 */
class SpeechRecognitionHandler(private val context: Context) :
    EventChannel.StreamHandler, PluginRegistry.RequestPermissionsResultListener {

    companion object {
        /**
         * Both codes tell this handler's callbacks apart from others; a callback with any other
         * code returns false and is left to other listeners.
         */
        const val PERMISSION_REQUEST_CODE = 7301
        const val SPEECH_REQUEST_CODE = 7302
    }

    /**
     * Stays null until setActivity gives one; startListening then answers NO_ACTIVITY.
     */
    private var activity: Activity? = null
    /**
     * Null before onListen and after onCancel; the safe calls below then send nothing.
     */
    private var events: EventChannel.EventSink? = null
    // The call that waits for the answer to the RECORD_AUDIO request.
    private var pendingCall: MethodCall? = null
    /**
     * A non-null value marks a permission request in flight and blocks a second start until the
     * answer comes.
     */
    private var pendingResult: MethodChannel.Result? = null

    fun setActivity(activity: Activity?) {
        this.activity = activity
    }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startListening" -> startListening(call, result)
            else -> result.notImplemented()
        }
    }

    private fun startListening(call: MethodCall, result: MethodChannel.Result) {
        // Returning result.error ends the call with the NO_ACTIVITY reply.
        val activity = activity ?: return result.error("NO_ACTIVITY", "Speech recognition needs an activity", null)
        // Overwriting the parked call would leave the first Result unanswered, so the second
        // caller gets an error instead.
        if (pendingResult != null) {
            result.error("ALREADY_ACTIVE", "Waiting for the microphone permission", null)
            return
        }
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            startRecognizer(activity, call, result)
            return
        }
        // Parked before the request so the permission callback can resume this exact call.
        pendingCall = call
        pendingResult = result
        activity.requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), PERMISSION_REQUEST_CODE)
    }

    private fun startRecognizer(activity: Activity, call: MethodCall, result: MethodChannel.Result) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            // With no "locale" argument the recognizer's default language applies.
            call.argument<String>("locale")?.let { putExtra(RecognizerIntent.EXTRA_LANGUAGE, it) }
        }
        try {
            activity.startActivityForResult(intent, SPEECH_REQUEST_CODE)
            // True only means the recognizer activity was launched; the text or NO_MATCH comes
            // later as an event.
            result.success(true)
        } catch (e: ActivityNotFoundException) {
            result.error("NOT_AVAILABLE", "No speech recognizer on this device", null)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean {
        if (requestCode != PERMISSION_REQUEST_CODE) return false
        val call = pendingCall
        val result = pendingResult
        // Cleared before resuming so a new startListening is not blocked by a finished request.
        pendingCall = null
        pendingResult = null
        // A callback with this code but nothing parked is still consumed.
        if (call == null || result == null) return true
        val activity = activity
        when {
            // An empty grantResults, as when the request is interrupted, gives null here and
            // counts as denied.
            grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED ->
                result.error("PERMISSION_DENIED", "Microphone permission denied", null)
            // The activity may have gone away while the permission prompt was up.
            activity == null -> result.error("NO_ACTIVITY", "Speech recognition needs an activity", null)
            else -> startRecognizer(activity, call, result)
        }
        return true
    }

    /** The best match goes to Dart as an event; a cancelled or empty recognition as an error event. */
    fun handleSpeechActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        if (requestCode != SPEECH_REQUEST_CODE) return false
        // A RESULT_OK with an empty or missing list still ends in NO_MATCH.
        val text = data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (resultCode == Activity.RESULT_OK && text != null) {
            events?.success(text)
        } else {
            events?.error("NO_MATCH", "Nothing was recognised", null)
        }
        return true
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        this.events = events
    }

    override fun onCancel(arguments: Any?) {
        events = null
    }
}
