/*
 * Runs the in-app purchase plugin in a Robolectric app and calls its method channel. Static
 * switches drive the billing client's setup result and its silence, and the After hook resets them
 * so they do not reach the next test.
 */
package com.belderio.store_iap

import android.os.Looper
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.calvono.pixverse.AppHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StoreIapPluginTest {
  private val channel = "flutter_store_iap/methods"

  @After
  fun resetPlayStore() {
    BillingClient.setSetupResponseCode(BillingResponseCode.OK)
    BillingClient.setServiceSilent(false)
  }

  @Test
  @Config(qualifiers = "fr-rFR")
  fun bridgeVersionAndPlayCountry() {
    val host = AppHost.start()
    assertEquals("android/1", host.call(channel, "getNativeBridgeVersion").result)
    assertEquals("FR", host.call(channel, "getPlayCountry").result)
  }

  @Test
  fun playCountryIsNullWhenSetupFailsOrNothingAnswersWithinTwoSeconds() {
    val host = AppHost.start()
    BillingClient.setSetupResponseCode(BillingResponseCode.BILLING_UNAVAILABLE)
    val failed = host.call(channel, "getPlayCountry")
    assertEquals(null to null, failed.errorCode to failed.result)

    BillingClient.setServiceSilent(true)
    val silent = host.dart.invokeMethod(channel, "getPlayCountry", null)
    // At 1999 ms the call is still open; one more millisecond reaches the two-second limit, and it
    // then answers null with no error.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999))
    assertFalse(silent.isDone)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
    assertTrue(silent.isDone)
    assertEquals(null to null, silent.errorCode to silent.result)
  }
}
