/*
 * Asks Google Play Billing for the store country of the current Play account and answers a Flutter
 * method call with that code or null. Each call builds a fresh BillingClient, connects it and
 * requests its billing config, while a two-second timer on the main looper races that flow. The
 * local flag replied, shared by the timer and every callback, lets only the first path answer and
 * close the connection.
 */
package com.belderio.store_iap

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import io.flutter.plugin.common.MethodChannel

class BillingHelper(private val context: Context) {

    fun fetchPlayCountry(result: MethodChannel.Result) {
        val client = BillingClient.newBuilder(context)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .setListener { _, _ -> }
            .build()

        // Once true, every later path returns without touching result, so the method call is
        // answered at most once.
        var replied = false

        fun safeReturn(value: String?) {
            if (replied) return
            replied = true
            result.success(value)
            client.endConnection()
        }

        // Fallback timeout: avoid infinite waiting
        Handler(Looper.getMainLooper()).postDelayed({
            // Fires after 2000 ms even when a reply already went out; safeReturn then ignores it.
            safeReturn(null)
        }, 2000)

        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(setupResult: BillingResult) {
                if (replied) return

                // A failed setup, such as billing being unavailable, yields null rather than a
                // method-channel error.
                if (setupResult.responseCode != BillingResponseCode.OK) {
                    safeReturn(null)
                    return
                }

                val billingConfigParams = GetBillingConfigParams.newBuilder().build()
                client.getBillingConfigAsync(
                    billingConfigParams
                ) { configResult: BillingResult, billingConfig: BillingConfig? ->
                    if (replied) return@getBillingConfigAsync

                    // A non-OK config response and a null config both become null.
                    val countryCode =
                        if (configResult.responseCode == BillingResponseCode.OK) billingConfig?.countryCode else null
                    safeReturn(countryCode)
                }
            }

            override fun onBillingServiceDisconnected() {
                safeReturn(null)
            }
        })
    }
}
