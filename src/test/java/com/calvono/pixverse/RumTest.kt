/*
 * Tests the RUM start decision and the "com.calvono/rum" channel. App start runs `RumBootstrap`
 * and records a status, which getStatus returns as a map. applyRemoteConfig stores values that the
 * next `startIfEnabled` reads, so the tests call `startIfEnabled` directly to re-decide without
 * restarting the app.
 */
package com.calvono.pixverse

import com.calvono.pixverse.rum.RumBootstrap
import com.calvono.pixverse.rum.RumConfigStore
import com.tordenix.rum.AlibabaCloudRum
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RumTest {
  private val channel = "com.calvono/rum"

  /**
   * getStatus answers a map of the last recorded decision.
   */
  private fun status(host: AppHost) = host.call(channel, "getStatus").result as Map<*, *>

  @Test
  fun appStartRecordsTheDecisionThatGetStatusReturns() {
    val status = status(AppHost.start())
    assertEquals("started", status["decisionReason"])
    assertEquals(true, status["nativeStarted"])
    assertEquals("default", status["configSource"])
    assertEquals(false, status["hasRemote"])
    // A non-null `startedWith()` shows that the native start really ran.
    assertNotNull(AlibabaCloudRum.startedWith())
  }

  @Test
  fun applyRemoteConfigStoresClampedValuesThatTheNextStartUses() {
    val host = AppHost.start()
    // A sampleRate of 150 is stored clamped to 100. An empty deviceId is accepted; only a missing
    // key fails.
    val args = mapOf("enabled" to true, "sampleRate" to 150, "environment" to "prod", "deviceId" to "", "hasRemote" to true)
    assertEquals(true, host.call(channel, "applyRemoteConfig", args).result)
    assertEquals(100, status(host)["remoteSampleRate"])

    val missing = host.call(channel, "applyRemoteConfig", args - "deviceId")
    assertEquals("INVALID_ARGS", missing.errorCode)

    // A sample rate of 0 makes the next start decide "sampled_out", and the source becomes
    // "remote".
    host.call(channel, "applyRemoteConfig", args + ("sampleRate" to 0))
    RumBootstrap.startIfEnabled(RuntimeEnvironment.getApplication())
    assertEquals("sampled_out", status(host)["decisionReason"])
    assertEquals("remote", status(host)["configSource"])

    // enabled=false takes precedence and the decision reads "disabled".
    host.call(channel, "applyRemoteConfig", args + ("enabled" to false))
    RumBootstrap.startIfEnabled(RuntimeEnvironment.getApplication())
    assertEquals("disabled", status(host)["decisionReason"])
  }

  @Test
  fun productionStartClearsStoredOverrides() {
    val app = RuntimeEnvironment.getApplication()
    // Even a stored override that disables RUM is ignored: the start still decides "started", and
    // the override is cleared.
    RumConfigStore(app).writeOverride(false, 0)
    RumBootstrap.startIfEnabled(app)
    assertEquals("started", RumBootstrap.status?.decisionReason)
    assertTrue(!RumConfigStore(app).read().hasOverride)
  }

  @Test
  fun debugMethodsNeedATestBuildAndUnknownOnesAreNotImplemented() {
    val host = AppHost.start()
    for (method in listOf("setDebugOverride", "clearDebugOverride", "triggerNativeCrash")) {
      // The arguments are malformed on purpose; the build check answers TEST_ENV_REQUIRED anyway.
      assertEquals("TEST_ENV_REQUIRED", host.call(channel, method, mapOf("enabled" to "bad")).errorCode)
    }
    // An unknown method gets an empty (not implemented) reply.
    assertTrue(host.call(channel, "nope").empty)
  }
}
