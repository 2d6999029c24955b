/*
 * Registers the method channel flutter_store_iap/methods and routes its calls to native code.
 * getNativeBridgeVersion gets a fixed string, getPlayCountry goes to a BillingHelper built on the
 * application context, and any other method is reported as not implemented.
 */
package com.belderio.store_iap

import android.content.Context
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel

class StoreIapPlugin : FlutterPlugin {
    private lateinit var channel: MethodChannel
    private lateinit var billingHelper: BillingHelper
    private lateinit var context: Context

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
        billingHelper = BillingHelper(context)
        channel = MethodChannel(binding.binaryMessenger, CHANNEL_NAME)
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "getNativeBridgeVersion" -> {
                    // Answered at once, unlike getPlayCountry, whose reply comes later from
                    // billing callbacks.
                    result.success("android/1")
                }
                "getPlayCountry" -> {
                    billingHelper.fetchPlayCountry(result)
                }
                else -> result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // Removes the handler so no further calls reach billingHelper.
        channel.setMethodCallHandler(null)
    }

    companion object {
        private const val CHANNEL_NAME = "flutter_store_iap/methods"
    }
}
