package com.calvono.pixverse

import com.calvono.pixverse.rum.RumBootstrap
import com.google.android.finsky.externalreferrer.GetInstallReferrerService
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start, not an assertion test: starts PixVerseApplication and MainActivity under Robolectric
 * and prints each channel registered and the RUM decision. With -Dchannel=NAME -Dmethod=M
 * [-Dargs='<json>'] it sends that call from the Dart side, prints the reply and every call native
 * code invoked back to Dart. The Play Store's referrer service stand-in is installed with an
 * example referrer.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchExample {
  @Test
  fun launch() {
    AppHost.installPlayStore(
      GetInstallReferrerService("utm_source=launch_example", 1700000000, 1700000100, 1700000001, 1700000101, "3.22.65", false),
    )
    val host = AppHost.start()
    println("== channels registered ==")
    host.dart.registeredChannels().forEach { println(it) }
    println("== RUM decision ==")
    println(RumBootstrap.status)

    val channel = System.getProperty("channel")?.takeIf { it.isNotBlank() } ?: return
    val method = System.getProperty("method") ?: error("-Dmethod is required with -Dchannel")
    val args = System.getProperty("args")?.takeIf { it.isNotBlank() }?.let { toValue(JSONArray("[$it]").get(0)) }
    println("== call $channel $method $args ==")
    println(host.call(channel, method, args))
    println("== calls native code invoked on the Dart side ==")
    host.dart.allCalls().forEach { (name, calls) -> calls.forEach { println("$name ${it.method} ${it.arguments}") } }
  }

  private fun toValue(json: Any?): Any? = when (json) {
    JSONObject.NULL, null -> null
    is JSONObject -> json.keys().asSequence().associateWith { toValue(json.get(it)) }
    is JSONArray -> (0 until json.length()).map { toValue(json.get(it)) }
    else -> json
  }
}
