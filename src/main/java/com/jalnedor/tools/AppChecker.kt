package com.jalnedor.tools

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * The same check and the same INVALID_PACKAGE error as the host app's "app.check.install" channel.
 * The plugin can't call the host's MainActivity, so the check lives here too.
 */
class AppChecker(private val context: Context) {

    fun isAppInstalled(call: MethodCall, result: MethodChannel.Result) {
        val packageName = call.argument<String>("packageName")
        if (packageName.isNullOrBlank()) {
            result.error("INVALID_PACKAGE", "Package name is null or empty", null)
            return
        }
        result.success(isInstalled(packageName))
    }

    private fun isInstalled(packageName: String): Boolean {
        val packageManager = context.packageManager
        return try {
            // From API 33 the PackageInfoFlags overload is used; older releases take the int flags
            // form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                packageManager.getPackageInfo(packageName, 0)
            }
            true
        } catch (_: PackageManager.NameNotFoundException) {
            // Fallback: a launch intent for the package counts as installed.
            packageManager.getLaunchIntentForPackage(packageName) != null
        } catch (_: Exception) {
            false
        }
    }
}
