/*
 * Exposes native Android helpers to Flutter through one method channel per feature, plus an event
 * channel that streams speech results. When attached to the engine, it builds each helper with the
 * application context and routes each incoming method name to the matching helper call, passing
 * along the reply object. The speech handler is the only helper that is also tied to the activity:
 * the activity callbacks give it the current activity and register it for permission and activity
 * results. All channel handlers are cleared when the plugin detaches from the engine.
 */
package com.jalnedor.tools

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

class ToolsPlugin: FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * Every field is lateinit and assigned only in onAttachedToEngine, so touching any of them
   * before that call throws UninitializedPropertyAccessException.
   */
  private lateinit var context: Context
  private lateinit var proxyChannel: MethodChannel
  private lateinit var proxyDetector: ProxyDetector
  private lateinit var appCheckerChannel: MethodChannel
  private lateinit var appChecker: AppChecker
  private lateinit var deviceInfoChannel: MethodChannel
  private lateinit var deviceInfoHelper: DeviceInfoHelper
  private lateinit var appGroupKVChannel: MethodChannel
  private lateinit var appGroupKV: AppGroupKV
  private lateinit var shareChannel: MethodChannel
  private lateinit var shareHandler: ShareHandler
  private lateinit var speechChannel: MethodChannel
  private lateinit var speechEvents: EventChannel
  private lateinit var speechHandler: SpeechRecognitionHandler

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // The application context outlives any activity, so the helpers built from it stay valid
    // across activity recreation; the speech handler receives the activity separately through
    // setActivity.
    context = flutterPluginBinding.applicationContext
    // Initialize modular handlers
    proxyDetector = ProxyDetector(context)
    appChecker = AppChecker(context)
    deviceInfoHelper = DeviceInfoHelper(context)
    appGroupKV = AppGroupKV(context)
    shareHandler = ShareHandler(context)
    // This one instance is shared by the speech method channel, the speech event channel and the
    // activity result listeners, so state set through one path is visible to the others.
    speechHandler = SpeechRecognitionHandler(context)
    // Proxy channel
    proxyChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.jalnedor.tools/proxy")
    // Unmatched method names answer notImplemented, which the Dart side receives as a
    // MissingPluginException.
    proxyChannel.setMethodCallHandler { call, result ->
      when (call.method) {
        "getProxyInfo" -> proxyDetector.getProxyInfo(result)
        else -> result.notImplemented()
      }
    }
    // App checker channel
    appCheckerChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.jalnedor.tools/app_checker")
    appCheckerChannel.setMethodCallHandler { call, result ->
      when (call.method) {
        "isAppInstalled" -> appChecker.isAppInstalled(call, result)
        else -> result.notImplemented()
      }
    }
    // Device info channel
    deviceInfoChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.jalnedor.tools/device_info")
    deviceInfoChannel.setMethodCallHandler { call, result ->
      when(call.method) {
        "getGaid" -> deviceInfoHelper.fetchGaid(result)
        else -> result.notImplemented()
      }
    }
    // App group KV channel
    appGroupKVChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.jalnedor.tools/app_group_kv")
    // Each of the six method names maps to the AppGroupKV method of the same meaning, which gets
    // the whole call so it can read its own arguments.
    appGroupKVChannel.setMethodCallHandler { call, result ->
      when(call.method) {
        "getAllItems" -> appGroupKV.getAllItems(call, result)
        "getItem" -> appGroupKV.getItem(call, result)
        "clear" -> appGroupKV.clear(call, result)
        "containsKey" -> appGroupKV.containsKey(call, result)
        "removeItem" -> appGroupKV.removeItem(call, result)
        "setItem" -> appGroupKV.setItem(call, result)
        else -> result.notImplemented()
      }
    }
    // Share channel
    shareChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.jalnedor.tools/share")
    shareChannel.setMethodCallHandler { call, result ->
      when(call.method) {
        "share_tiktok" -> shareHandler.shareTikTok(call, result)
        else -> result.notImplemented()
      }
    }

    // Speech recognition channel
    speechChannel = MethodChannel(flutterPluginBinding.binaryMessenger, "com.jalnedor.tools/speech")
    // Unlike the other channels, no method names are filtered here; every call goes straight to
    // the speech handler.
    speechChannel.setMethodCallHandler { call, result ->
      speechHandler.handle(call, result)
    }

    // Speech recognition event channel (for streaming results)
    speechEvents = EventChannel(flutterPluginBinding.binaryMessenger, "com.jalnedor.tools/speech_events")
    // The speech handler also acts as the stream handler, so Dart listen and cancel requests for
    // streamed results reach the same object.
    speechEvents.setStreamHandler(speechHandler)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    result.notImplemented()
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing the handlers stops new messages from reaching the helpers after detach.
    proxyChannel.setMethodCallHandler(null)
    appCheckerChannel.setMethodCallHandler(null)
    deviceInfoChannel.setMethodCallHandler(null)
    appGroupKVChannel.setMethodCallHandler(null)
    shareChannel.setMethodCallHandler(null)
    speechChannel.setMethodCallHandler(null)
    speechEvents.setStreamHandler(null)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    speechHandler.setActivity(binding.activity)
    binding.addRequestPermissionsResultListener(speechHandler)
    // The lambda returns the handler's Boolean, which tells Flutter whether this listener consumed
    // the activity result.
    binding.addActivityResultListener { requestCode, resultCode, data -> speechHandler.handleSpeechActivityResult(requestCode, resultCode, data) }
  }

  override fun onDetachedFromActivityForConfigChanges() {
    // During a configuration change the old activity is being destroyed, so the handler is cleared
    // until onReattachedToActivityForConfigChanges supplies the new one.
    speechHandler.setActivity(null)
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    speechHandler.setActivity(binding.activity)
    // The new binding belongs to the recreated activity, so the listeners are registered on it as
    // well.
    binding.addRequestPermissionsResultListener(speechHandler)
    binding.addActivityResultListener { requestCode, resultCode, data -> speechHandler.handleSpeechActivityResult(requestCode, resultCode, data) }
  }

  override fun onDetachedFromActivity() {
    // The handler is left with no activity once the plugin is fully detached from it.
    speechHandler.setActivity(null)
  }
}
