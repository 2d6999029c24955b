/*
 * Answers a Flutter method call by reading Google Play install referrer details and returning them
 * as a map. Each call builds its own InstallReferrerClient and AtomicBoolean and starts an
 * asynchronous connection. The state listener then either reads the details or reports a coded
 * error. Every outcome goes through completeOnce, which lets only the first outcome reply, posts
 * that reply to the main thread and closes the connection. Instances are created only through
 * register, which attaches the handler to the channel.
 */
package com.calvono.pixverse.attribution

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.atomic.AtomicBoolean

class GooglePlayInstallReferrerChannel private constructor(
    context: Context,
    messenger: BinaryMessenger,
) {
  /**
   * Held as the application context, which is what every referrer client in collect is built from.
   */
  private val applicationContext: Context = context.applicationContext
  private val channel = MethodChannel(messenger, CHANNEL_NAME)
  /**
   * Every reply is posted through this handler, so Result methods run on the main looper whatever
   * thread the outcome came from.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  private fun registerHandler() {
    // Any method name other than COLLECT_METHOD is answered with notImplemented.
    channel.setMethodCallHandler { call, result ->
      if (call.method == COLLECT_METHOD) {
        collect(result)
      } else {
        result.notImplemented()
      }
    }
  }

  private fun collect(result: MethodChannel.Result) {
    // A fresh client and completion flag per call, so overlapping calls never share connection
    // state or suppress each other's replies.
    val client = InstallReferrerClient.newBuilder(applicationContext).build()
    val completed = AtomicBoolean(false)
    try {
      client.startConnection(createStateListener(client, completed, result))
    } catch (exception: Exception) {
      // A synchronous failure of startConnection is reported directly with the exception message,
      // which may be null.
      completeError(client, completed, result, "PLAY_REFERRER_CONNECTION_ERROR", exception.message)
    }
  }

  private fun createStateListener(
    client: InstallReferrerClient,
    completed: AtomicBoolean,
    result: MethodChannel.Result,
  ): InstallReferrerStateListener {
    return object : InstallReferrerStateListener {
      override fun onInstallReferrerSetupFinished(responseCode: Int) {
        handleSetupResult(client, completed, result, responseCode)
      }

      /**
       * A disconnect that arrives after a reply has already been sent does nothing, because
       * completed is already true.
       */
      override fun onInstallReferrerServiceDisconnected() {
        completeError(
          client,
          completed,
          result,
          "PLAY_REFERRER_SERVICE_DISCONNECTED",
          "Google Play Install Referrer service disconnected",
        )
      }
    }
  }

  private fun handleSetupResult(
    client: InstallReferrerClient,
    completed: AtomicBoolean,
    result: MethodChannel.Result,
    responseCode: Int,
  ) {
    // Only OK goes on to read details; every other response code becomes an error code for the
    // Dart side. Unknown codes fall to PLAY_REFERRER_ERROR with the raw number in the message, so
    // code 99 gives "Unexpected Install Referrer response: 99".
    when (responseCode) {
      InstallReferrerClient.InstallReferrerResponse.OK -> {
        readDetails(client, completed, result)
      }
      InstallReferrerClient.InstallReferrerResponse.SERVICE_DISCONNECTED -> {
        completeError(
          client,
          completed,
          result,
          "PLAY_REFERRER_SERVICE_DISCONNECTED",
          "Google Play Install Referrer service disconnected",
        )
      }
      InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> {
        completeError(
          client,
          completed,
          result,
          "PLAY_REFERRER_SERVICE_UNAVAILABLE",
          "Google Play Install Referrer service is unavailable",
        )
      }
      InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> {
        completeError(
          client,
          completed,
          result,
          "PLAY_REFERRER_UNSUPPORTED",
          "Google Play Install Referrer is not supported",
        )
      }
      InstallReferrerClient.InstallReferrerResponse.DEVELOPER_ERROR -> {
        completeError(
          client,
          completed,
          result,
          "PLAY_REFERRER_DEVELOPER_ERROR",
          "Google Play Install Referrer client is misconfigured",
        )
      }
      InstallReferrerClient.InstallReferrerResponse.PERMISSION_ERROR -> {
        completeError(
          client,
          completed,
          result,
          "PLAY_REFERRER_PERMISSION_ERROR",
          "Google Play Install Referrer permission denied",
        )
      }
      else -> {
        completeError(
          client,
          completed,
          result,
          "PLAY_REFERRER_ERROR",
          "Unexpected Install Referrer response: $responseCode",
        )
      }
    }
  }

  private fun readDetails(
    client: InstallReferrerClient,
    completed: AtomicBoolean,
    result: MethodChannel.Result,
  ) {
    try {
      // Any exception from reading the details or building the map is caught below and reported as
      // PLAY_REFERRER_READ_ERROR.
      val details = client.installReferrer
      completeSuccess(
        client,
        completed,
        result,
        hashMapOf(
          "type" to "google_play_install_referrer",
          "installReferrer" to details.installReferrer,
          "referrerClickTimestampSeconds" to details.referrerClickTimestampSeconds,
          "installBeginTimestampSeconds" to details.installBeginTimestampSeconds,
          "referrerClickTimestampServerSeconds" to
            details.referrerClickTimestampServerSeconds,
          "installBeginTimestampServerSeconds" to
            details.installBeginTimestampServerSeconds,
          "installVersion" to details.installVersion,
          "googlePlayInstant" to details.googlePlayInstantParam,
        ),
      )
    } catch (exception: Exception) {
      completeError(
        client,
        completed,
        result,
        "PLAY_REFERRER_READ_ERROR",
        exception.message,
      )
    }
  }

  private fun completeSuccess(
    client: InstallReferrerClient,
    completed: AtomicBoolean,
    result: MethodChannel.Result,
    payload: Map<String, Any?>,
  ) {
    completeOnce(client, completed) {
      result.success(payload)
    }
  }

  private fun completeError(
    client: InstallReferrerClient,
    completed: AtomicBoolean,
    result: MethodChannel.Result,
    code: String,
    message: String?,
  ) {
    completeOnce(client, completed) {
      result.error(code, message, null)
    }
  }

  // Replies on the main thread at most once, then closes the referrer connection.
  private fun completeOnce(
    client: InstallReferrerClient,
    completed: AtomicBoolean,
    completion: () -> Unit,
  ) {
    // compareAndSet lets exactly one caller through, so a late disconnect or exception after
    // success cannot answer Result a second time.
    if (!completed.compareAndSet(false, true)) {
      return
    }

    // endConnection runs right after posting and before the posted reply executes; the payload was
    // already read, so the reply does not depend on the open connection.
    try {
      mainHandler.post { completion() }
    } finally {
      client.endConnection()
    }
  }

  companion object {
    private const val CHANNEL_NAME = "com.pixverse.ai/attribution/google_play_referrer"
    private const val COLLECT_METHOD = "getGooglePlayInstallReferrer"

    /**
     * Each registration creates a new instance, and its handler replaces any handler previously
     * set for CHANNEL_NAME on the same messenger.
     */
    fun register(context: Context, messenger: BinaryMessenger) {
      GooglePlayInstallReferrerChannel(context, messenger).registerHandler()
    }
  }
}
