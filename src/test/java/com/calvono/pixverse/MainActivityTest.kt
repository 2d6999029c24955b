/*
 * Tests the channels MainActivity registers by starting it through AppHost and sending calls from
 * the Dart side. Replies are checked together with what the native side did: activities started,
 * shared preferences changed, and calls pushed back to Dart. Some state is global and must be set
 * before `AppHost.start()` for the new host to see it, such as installed packages, the Play Store
 * referrer service and AppLinkData's deferred target. Deferred-link pushes arrive later on the
 * main looper, so those tests wait with `AppHost.waitFor` before reading the recorded Dart calls.
 */
package com.calvono.pixverse

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.Context
import android.net.Uri
import com.appsflyer.AppsFlyerLib
import com.facebook.applinks.AppLinkData
import com.google.android.finsky.externalreferrer.GetInstallReferrerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * A getter, so each use reads the application of the current Robolectric run.
   */
  private val app get() = RuntimeEnvironment.getApplication()

  /**
   * AppLinkData keeps its deferred target statically; clearing it keeps the Facebook test's link
   * from reaching other tests.
   */
  @After
  fun resetAdServer() = AppLinkData.setDeferredTargetUri(null)

  @Test
  fun shareTikTokSendsTheFileThroughTheFileProvider() {
    val host = AppHost.start()
    val file = File(app.cacheDir, "clip.mp4").apply { writeText("video") }
    assertEquals(true, host.call("com.calvono/share_tiktok", "share_tiktok", mapOf("filePath" to file.path)).result)
    val started = shadowOf(host.activity).nextStartedActivityForResult
    // The share goes out through startActivityForResult with this exact request code, so the code
    // is pinned here.
    assertEquals(61900, started.requestCode)
    assertEquals(Intent.ACTION_SEND, started.intent.action)
    assertEquals("com.zhiliaoapp.musically", started.intent.`package`)
    val uri = started.intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
    // The stream is a content URI under the authority
    // "com.calvono.pixverse.calvono.share.fileprovider", with the cache folder mapped to "cache",
    // and not a file path.
    assertEquals("content://com.calvono.pixverse.calvono.share.fileprovider/cache/clip.mp4", uri.toString())

    // A whitespace-only path is rejected as INVALID_FILE_PATH.
    val blank = host.call("com.calvono/share_tiktok", "share_tiktok", mapOf("filePath" to " "))
    assertEquals("INVALID_FILE_PATH", blank.errorCode)
  }

  @Test
  fun isAppInstalledChecksThePackageManager() {
    AppHost.installPackage("com.example.other")
    val host = AppHost.start()
    // The lambda takes a nullable name; an empty string answers INVALID_PACKAGE, not false.
    val check = { name: String? -> host.call("app.check.install", "isAppInstalled", mapOf("packageName" to name)) }
    assertEquals(true, check("com.example.other").result)
    assertEquals(false, check("com.example.absent").result)
    assertEquals("INVALID_PACKAGE", check("").errorCode)
  }

  @Test
  fun firebaseDeferredLinkIsReadPushedAndAckedOnlyWhenUnchanged() {
    val host = AppHost.start()
    val channel = "firebase_deferred_deeplink"
    // Before anything is written to the preferences, the pull answers status "empty" together with
    // its source.
    assertEquals(mapOf("status" to "empty", "source" to "getDeferredDeepLink"), host.call(channel, "getDeferredDeepLink").result)

    // The analytics SDK writes the link later; the listener pushes it to Dart.
    val prefs = app.getSharedPreferences("google.analytics.deferred.deeplink.prefs", Context.MODE_PRIVATE)
    // `commit()` writes synchronously, so the preference listener fires before the wait starts
    // polling for the pushed call.
    prefs.edit().putString("deeplink", "pix://a").putLong("timestamp", 1L).commit()
    AppHost.waitFor { host.dart.callsOn(channel).isNotEmpty() }
    // `single()` asserts that writing the link caused exactly one push.
    val pushed = host.dart.callsOn(channel).single()
    assertEquals("onDeferredDeepLink" to "pix://a", pushed.method to pushed.arguments)
    assertEquals("found", (host.call(channel, "getDeferredDeepLink").result as Map<*, *>)["status"])

    // An ack for a different link answers false and leaves the stored link in place.
    assertEquals(false, host.call(channel, "ackDeferredDeepLink", "pix://b").result)
    assertEquals("pix://a", prefs.getString("deeplink", null))
    // An ack matching the stored link answers true and removes both the link and its timestamp.
    assertEquals(true, host.call(channel, "ackDeferredDeepLink", "pix://a").result)
    assertNull(prefs.getString("deeplink", null))
    assertFalse(prefs.contains("timestamp"))
    // Neither the pulls nor the acks push again, so the count stays at one.
    assertEquals(1, host.dart.callsOn(channel).size)
  }

  @Test
  fun facebookDeferredLinkIsFetchedOnlyOnTheFirstStart() {
    // The target must be set before the first start, and the fetch count is read first so the
    // check below counts only these starts.
    AppLinkData.setDeferredTargetUri(Uri.parse("pix://fb"))
    val fetches = AppLinkData.getFetchCount()
    val first = AppHost.start()
    AppHost.waitFor { first.dart.callsOn("fb_deferred_deeplink").isNotEmpty() }
    val call = first.dart.callsOn("fb_deferred_deeplink").single()
    assertEquals("onDeferredDeepLink" to "pix://fb", call.method to call.arguments)

    val second = AppHost.start()
    // Across both starts the count rose by exactly one, so the second start made no fetch and
    // pushed nothing.
    assertEquals(fetches + 1, AppLinkData.getFetchCount())
    assertEquals(emptyList<Any>(), second.dart.callsOn("fb_deferred_deeplink"))
  }

  @Test
  fun shareMessageOpensTheSmsComposerOrAnswersUnavailable() {
    // With checkActivities on, starting an activity that nothing resolves throws, which the share
    // answers as UNAVAILABLE.
    shadowOf(app).checkActivities(true)
    val host = AppHost.start()
    val args = mapOf("content" to "hello")
    assertEquals("UNAVAILABLE", host.call("pixverse/share_message", "share", args).errorCode)

    val composer = ComponentName("com.example.sms", "com.example.sms.Compose")
    shadowOf(app.packageManager).addActivityIfNotPresent(composer)
    // An ACTION_SENDTO filter with the DEFAULT category and the smsto scheme makes the same intent
    // resolve, so the retry answers "launched".
    shadowOf(app.packageManager).addIntentFilterForActivity(
      composer,
      IntentFilter(Intent.ACTION_SENDTO).apply {
        addCategory(Intent.CATEGORY_DEFAULT)
        addDataScheme("smsto")
      },
    )
    assertEquals("launched", host.call("pixverse/share_message", "share", args).result)
    val intent = shadowOf(host.activity).nextStartedActivity
    assertEquals(Uri.parse("smsto:"), intent.data)
    assertEquals("hello", intent.getStringExtra("sms_body"))
  }

  @Test
  fun installReferrerComesFromThePlayStoreService() {
    val channel = "com.pixverse.ai/attribution/google_play_referrer"
    // With no Play Store installed, the call answers PLAY_REFERRER_UNSUPPORTED.
    assertEquals("PLAY_REFERRER_UNSUPPORTED", AppHost.start().call(channel, "getGooglePlayInstallReferrer").errorCode)

    // The service is installed before a new host starts. As the assertions below show, the 2nd
    // argument is the click time, the 5th the server install-begin time and the last the instant
    // flag.
    AppHost.installPlayStore(GetInstallReferrerService("utm_source=ad", 10, 20, 11, 21, "1.0", true))
    val details = AppHost.start().call(channel, "getGooglePlayInstallReferrer").result as Map<*, *>
    assertEquals("utm_source=ad", details["installReferrer"])
    assertEquals(10, details["referrerClickTimestampSeconds"])
    assertEquals(21, details["installBeginTimestampServerSeconds"])
    assertEquals(true, details["googlePlayInstant"])
  }

  @Test
  fun newPushTokenGoesToTheAttributionSdk() {
    // The service is built alone with no activity; the new token must reach AppsFlyerLib as its
    // uninstall token.
    Robolectric.buildService(MyFirebaseService::class.java).create().get().onNewToken("token-1")
    assertEquals("token-1", AppsFlyerLib.getInstance().serverUninstallToken)
  }
}
