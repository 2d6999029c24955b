package com.calvono.pixverse

import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import com.google.android.finsky.externalreferrer.GetInstallReferrerService
import io.flutter.embedding.engine.dart.DartSide
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity as Robolectric does (the application first) and drives its Dart side. */
class AppHost private constructor(val controller: ActivityController<MainActivity>) {
  val activity: MainActivity get() = controller.get()
  val dart = DartSide(activity.flutterEngine)

  /** Sends a call from the Dart side and waits for its reply, idling the main looper. */
  fun call(channel: String, method: String, args: Any? = null): DartSide.Reply =
    dart.invokeMethod(channel, method, args).also { reply -> waitFor { reply.isDone } }

  companion object {
    fun start(): AppHost = AppHost(Robolectric.buildActivity(MainActivity::class.java).setup())

    /** Idles the main looper until [done] holds, for at most [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
      val deadline = System.currentTimeMillis() + timeoutMs
      while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "timed out" }
        Thread.sleep(10)
      }
    }

    /** Installs a package into Robolectric's package manager. */
    fun installPackage(name: String, versionCode: Long = 1) {
      shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        packageName = name
        longVersionCode = versionCode
        applicationInfo = ApplicationInfo().apply { packageName = name }
      })
    }

    /** Installs the Play Store with its referrer service stand-in into Robolectric's package manager. */
    fun installPlayStore(service: GetInstallReferrerService) {
      val app = RuntimeEnvironment.getApplication()
      val component = ComponentName(GetInstallReferrerService.PACKAGE, GetInstallReferrerService::class.java.name)
      installPackage(GetInstallReferrerService.PACKAGE, GetInstallReferrerService.MIN_VERSION_CODE.toLong())
      val packageManager = shadowOf(app.packageManager)
      packageManager.addServiceIfNotPresent(component)
      packageManager.addIntentFilterForService(component, IntentFilter(GetInstallReferrerService.ACTION))
      shadowOf(app).setComponentNameAndServiceForBindService(component, service)
    }
  }
}
