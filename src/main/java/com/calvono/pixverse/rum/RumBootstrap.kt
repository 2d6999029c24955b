/*
 * Decides at startup whether to start the RUM SDK and records why, then exposes that decision
 * together with the stored config for the Flutter side. startIfEnabled reads RumConfigStore,
 * prefers override values over remote ones, and applies the credential, enabled and sampling
 * checks in order. It then stores a RuntimeStatus. statusMap combines that status with a fresh
 * config snapshot.
 */
package com.calvono.pixverse.rum

import android.content.Context
import android.util.Log
import com.tordenix.rum.AlibabaCloudRum
import kotlin.random.Random

object RumBootstrap {
  private const val TAG = "PixVerseRum"

  const val REASON_STARTED = "started"
  const val REASON_DISABLED = "disabled"
  const val REASON_SAMPLED_OUT = "sampled_out"
  const val REASON_MISSING_CREDENTIALS = "missing_credentials"
  const val REASON_START_FAILED = "start_failed"
  const val SOURCE_DEFAULT = "default"
  const val SOURCE_REMOTE = "remote"
  const val SOURCE_OVERRIDE = "override"

  /**
   * Null until startIfEnabled finishes; Volatile so a statusMap call on another thread sees the
   * latest value.
   */
  @Volatile
  var status: RuntimeStatus? = null
    private set

  /**
   * Fixed to production, so allowsDebugOverride is false and startIfEnabled always clears any
   * stored override before reading.
   */
  val environment: String
    get() = "production"

  val allowsDebugOverride: Boolean
    get() = environment == "test"

  fun startIfEnabled(context: Context) {
    val store = RumConfigStore(context)
    if (!allowsDebugOverride) {
      store.clearOverride()
    }

    val config = store.read()
    val enabled = config.overrideEnabled ?: config.remoteEnabled
    // Override values win over remote ones field by field, and the rate is clamped to the range
    // 0..100.
    val sampleRate = (config.overrideSampleRate ?: config.remoteSampleRate).coerceIn(0, 100)
    val source = when {
      config.hasOverride -> SOURCE_OVERRIDE
      config.hasRemote -> SOURCE_REMOTE
      else -> SOURCE_DEFAULT
    }

    // The checks short-circuit in this order, so missing credentials is reported even when RUM is
    // disabled, and a random number is drawn only when RUM is enabled. nextInt(100) yields 0..99:
    // with sampleRate 30, draws 0..29 start (30%) and 30..99 sample out. A rate of 0 never starts
    // and 100 always does.
    val reason = when {
      !RumCredentials.isComplete -> REASON_MISSING_CREDENTIALS
      !enabled -> REASON_DISABLED
      Random.nextInt(100) >= sampleRate -> REASON_SAMPLED_OUT
      else -> start(context, config)
    }

    status = RuntimeStatus(
      nativeStarted = reason == REASON_STARTED,
      decisionReason = reason,
      enabled = enabled,
      sampleRate = sampleRate,
      configSource = source,
    )

    Log.i(TAG, "RUM decision: ${status}, environment=$environment")
  }

  fun statusMap(context: Context): Map<String, Any?> {
    val config = RumConfigStore(context).read()
    // A local copy makes all fields come from one read of the volatile property; before any
    // decision exists, each field falls back to a fixed default.
    val status = status
    return mapOf(
      "nativeStarted" to (status?.nativeStarted ?: false),
      "decisionReason" to (status?.decisionReason ?: REASON_START_FAILED),
      "enabled" to (status?.enabled ?: false),
      "sampleRate" to (status?.sampleRate ?: 0),
      "configSource" to (status?.configSource ?: SOURCE_DEFAULT),
      "remoteEnabled" to config.remoteEnabled,
      "remoteSampleRate" to config.remoteSampleRate,
      "hasRemote" to config.hasRemote,
      "overrideEnabled" to config.overrideEnabled,
      "overrideSampleRate" to config.overrideSampleRate,
      "environment" to environment,
      "sdkVersion" to "2.2.16",
    )
  }

  /**
   * Any Throwable from building or starting is logged and turned into REASON_START_FAILED, so
   * startIfEnabled still records a status.
   */
  private fun start(context: Context, config: RumConfigStore.Stored): String {
    return try {
      val builder = AlibabaCloudRum.withServiceId("YOUR_RUM_SERVICE_ID")
        .withWorkspace("YOUR_RUM_WORKSPACE")
        .withEndpoint("https://rum-project.example")
        .withEnvironment(mapEnvironment(environment))
      // A blank remote device ID is not passed to the builder.
      if (config.remoteDeviceId.isNotBlank()) {
        builder.withDeviceID(config.remoteDeviceId)
      }
      builder.start(context.applicationContext)
      REASON_STARTED
    } catch (throwable: Throwable) {
      Log.e(TAG, "RUM start failed", throwable)
      REASON_START_FAILED
    }
  }

  /**
   * Unrecognised names, including production, map to PROD.
   */
  private fun mapEnvironment(environment: String): AlibabaCloudRum.Env {
    return when (environment) {
      "preview" -> AlibabaCloudRum.Env.PRE
      "test" -> AlibabaCloudRum.Env.DAILY
      else -> AlibabaCloudRum.Env.PROD
    }
  }

  data class RuntimeStatus(
    val nativeStarted: Boolean,
    val decisionReason: String,
    val enabled: Boolean,
    val sampleRate: Int,
    val configSource: String,
  )
}
