/*
 * Tests the channels under "com.jalnedor.tools" by starting the app through AppHost and calling
 * them from the Dart side. Those channels are proxy, app_checker, device_info, app_group_kv,
 * share, and speech with its event stream. Each reply is checked, along with the activities
 * started and the permission requests made. `reset` clears static state after each test: the
 * limit-ad-tracking flag, and FileProvider's per-authority path cache, which it reaches by
 * reflection. The speech tests drive the permission and recognizer round trip by hand, because
 * Robolectric delivers neither result on its own.
 */
package com.jalnedor.tools

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.ProxyInfo
import android.net.Uri
import android.speech.RecognizerIntent
import androidx.core.content.FileProvider
import com.calvono.pixverse.AppHost
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ToolsPluginTest {
  /**
   * A getter, so it always returns the current run's application.
   */
  private val app get() = RuntimeEnvironment.getApplication()

  @After
  fun reset() {
    // The flag is static and would otherwise make getGaid answer null in later tests.
    AdvertisingIdClient.setLimitAdTrackingEnabled(false)
    // FileProvider keeps each authority's folders in a static cache; each test has new ones.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
  }

  @Test
  fun getProxyInfoReportsTheSystemProxy() {
    val host = AppHost.start()
    // With no proxy set, the reply holds only isEnabled=false and no host or port.
    assertEquals(mapOf("isEnabled" to false), host.call("com.jalnedor.tools/proxy", "getProxyInfo").result)

    val connectivity = app.getSystemService(ConnectivityManager::class.java)
    // Setting a proxy for the null network sets the default proxy. A direct proxy is then reported
    // with its host, port and type "HTTP".
    shadowOf(connectivity).setProxyForNetwork(null, ProxyInfo.buildDirectProxy("proxy.test", 3128))
    val proxy = host.call("com.jalnedor.tools/proxy", "getProxyInfo").result
    assertEquals(mapOf("host" to "proxy.test", "port" to 3128, "isEnabled" to true, "type" to "HTTP"), proxy)
  }

  @Test
  fun isAppInstalledChecksThePackageManager() {
    AppHost.installPackage("com.example.other")
    val host = AppHost.start()
    for ((name, installed) in listOf("com.example.other" to true, "com.example.absent" to false)) {
      assertEquals(installed, host.call("com.jalnedor.tools/app_checker", "isAppInstalled", mapOf("packageName" to name)).result)
    }
    // A blank name answers INVALID_PACKAGE instead of querying the package manager.
    val blank = host.call("com.jalnedor.tools/app_checker", "isAppInstalled", mapOf("packageName" to " "))
    assertEquals("INVALID_PACKAGE", blank.errorCode)
  }

  @Test
  fun getGaidAnswersTheKeptIdUnlessAdTrackingIsLimited() {
    val host = AppHost.start()
    val id = host.call("com.jalnedor.tools/device_info", "getGaid").result as String
    assertTrue(id.isNotBlank())
    // The id is kept, so a second call returns the same value.
    assertEquals(id, host.call("com.jalnedor.tools/device_info", "getGaid").result)

    AdvertisingIdClient.setLimitAdTrackingEnabled(true)
    // When ad tracking is limited, getGaid answers a null result, not an error.
    assertNull(host.call("com.jalnedor.tools/device_info", "getGaid").result)
  }

  @Test
  fun appGroupKvKeepsEachTypeAndAnswersEveryMethod() {
    val host = AppHost.start()
    val kv = { method: String, args: Map<String, Any?> -> host.call("com.jalnedor.tools/app_group_kv", method, args) }
    // Covers each stored type, including a map nested in a list and a list holding null, so round
    // trips must keep the nesting and the nulls.
    val values = mapOf(
      "bool" to true, "int" to 7, "double" to 1.5, "string" to "text",
      "map" to mapOf("a" to 1, "b" to listOf("x", null)), "list" to listOf(1, mapOf("c" to false)),
    )
    values.forEach { (key, value) -> assertEquals(true, kv("setItem", mapOf("groupId" to "g1", "key" to key, "value" to value)).result) }
    values.forEach { (key, value) -> assertEquals(value, kv("getItem", mapOf("groupId" to "g1", "key" to key)).result) }
    // getAllItems returns the whole group as one map equal to everything set.
    assertEquals(values, kv("getAllItems", mapOf("groupId" to "g1")).result)

    assertEquals(true, kv("containsKey", mapOf("groupId" to "g1", "key" to "bool")).result)
    // After removeItem, containsKey is false and getItem answers null.
    kv("removeItem", mapOf("groupId" to "g1", "key" to "bool"))
    assertEquals(false, kv("containsKey", mapOf("groupId" to "g1", "key" to "bool")).result)
    assertNull(kv("getItem", mapOf("groupId" to "g1", "key" to "bool")).result)
    // clear empties the group; getAllItems then answers an empty map, not null.
    kv("clear", mapOf("groupId" to "g1"))
    assertEquals(emptyMap<String, Any>(), kv("getAllItems", mapOf("groupId" to "g1")).result)
  }

  @Test
  fun appGroupKvKeepsGroupsApartDeletesOnNullAndNeedsGroupAndKey() {
    val host = AppHost.start()
    val kv = { method: String, args: Map<String, Any?> -> host.call("com.jalnedor.tools/app_group_kv", method, args) }
    // The same key lives apart in groups a and b, and clearing a leaves b untouched.
    kv("setItem", mapOf("groupId" to "a", "key" to "k", "value" to "in a"))
    kv("setItem", mapOf("groupId" to "b", "key" to "k", "value" to "in b"))
    assertEquals("in a", kv("getItem", mapOf("groupId" to "a", "key" to "k")).result)
    kv("clear", mapOf("groupId" to "a"))
    assertEquals(mapOf("k" to "in b"), kv("getAllItems", mapOf("groupId" to "b")).result)

    // Setting a null value deletes the key and still answers true.
    assertEquals(true, kv("setItem", mapOf("groupId" to "b", "key" to "k", "value" to null)).result)
    assertEquals(false, kv("containsKey", mapOf("groupId" to "b", "key" to "k")).result)

    // A missing groupId, an empty key, and getAllItems without a group each answer INVALID_ARGS.
    assertEquals("INVALID_ARGS", kv("setItem", mapOf("key" to "k", "value" to 1)).errorCode)
    assertEquals("INVALID_ARGS", kv("getItem", mapOf("groupId" to "a", "key" to "")).errorCode)
    assertEquals("INVALID_ARGS", kv("getAllItems", emptyMap()).errorCode)
  }

  @Test
  fun shareTikTokSendsAContentUriOfTheFile() {
    val host = AppHost.start()
    val file = File(app.cacheDir, "clip.mp4").apply { writeText("video") }
    assertEquals(true, host.call("com.jalnedor.tools/share", "share_tiktok", mapOf("filePath" to file.path)).result)
    // This share is started from the application context, not through the activity's
    // startActivityForResult.
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_SEND to "com.zhiliaoapp.musically", intent.action to intent.`package`)
    assertEquals("video/*", intent.type)
    val uri = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // The URI uses the "com.calvono.pixverse.fileprovider" authority, which differs from
    // MainActivity's share channel.
    assertEquals("content://com.calvono.pixverse.fileprovider/cache/clip.mp4", uri.toString())
    // Reading the URI back through the content resolver proves the provider serves the file's
    // bytes.
    assertEquals("video", app.contentResolver.openInputStream(uri)!!.use { it.reader().readText() })

    // The upper-case ".JPG" still maps to "image/jpeg"; an explicit mimeType overrides the guess.
    val photo = File(app.cacheDir, "photo.JPG").apply { writeText("image") }.path
    host.call("com.jalnedor.tools/share", "share_tiktok", mapOf("filePath" to photo))
    assertEquals("image/jpeg", shadowOf(app).nextStartedActivity.type)
    host.call("com.jalnedor.tools/share", "share_tiktok", mapOf("filePath" to photo, "mimeType" to "image/*"))
    assertEquals("image/*", shadowOf(app).nextStartedActivity.type)

    val share = { path: String -> host.call("com.jalnedor.tools/share", "share_tiktok", mapOf("filePath" to path)).errorCode }
    // An empty path answers INVALID_FILE_PATH, while a path to a file that does not exist answers
    // FILE_NOT_FOUND.
    assertEquals("INVALID_FILE_PATH", share(""))
    assertEquals("FILE_NOT_FOUND", share(File(app.cacheDir, "absent.mp4").path))
  }

  @Test
  fun speechAsksForTheMicrophoneThenStreamsTheRecognisedText() {
    val host = AppHost.start()
    // `listen` returns a list that fills as events arrive on the speech event channel.
    val events = host.dart.listen("com.jalnedor.tools/speech_events", null)
    val start = host.dart.invokeMethod("com.jalnedor.tools/speech", "startListening", mapOf("locale" to "en-US"))
    val request = shadowOf(host.activity).lastRequestedPermission
    assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
    // startListening asks for RECORD_AUDIO and answers only after the permission result.
    assertFalse(start.isDone)

    shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // The grant and the result are delivered by hand because Robolectric does not run the
    // permission dialog.
    host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    AppHost.waitFor { start.isDone }
    assertEquals(true, start.result)
    // Once permission is granted, the recognizer is started for a result, with the requested
    // locale as EXTRA_LANGUAGE.
    val started = shadowOf(host.activity).nextStartedActivityForResult
    assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, started.intent.action)
    assertEquals("en-US", started.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE))

    val heard = Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, arrayListOf("hello there", "hello"))
    // The result is delivered with the started intent so it matches the pending request. Only the
    // first recognised string is streamed.
    shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, heard)
    AppHost.waitFor { events.isNotEmpty() }
    assertEquals("hello there", events.single().result)
  }

  @Test
  fun speechFailsWhenTheMicrophoneIsDeniedAndKnowsNoOtherMethod() {
    val host = AppHost.start()
    val start = host.dart.invokeMethod("com.jalnedor.tools/speech", "startListening", null)
    val request = shadowOf(host.activity).lastRequestedPermission
    host.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
    AppHost.waitFor { start.isDone }
    // A denied microphone completes startListening with PERMISSION_DENIED.
    assertEquals("PERMISSION_DENIED", start.errorCode)

    // stopListening gets an empty reply (not implemented).
    assertTrue(host.call("com.jalnedor.tools/speech", "stopListening").empty)
  }
}
