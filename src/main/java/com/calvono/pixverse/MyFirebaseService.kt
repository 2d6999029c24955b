/*
 * Forwards each new Firebase Cloud Messaging token to AppsFlyer as its server uninstall token,
 * using the application context.
 */
package com.calvono.pixverse

import com.appsflyer.AppsFlyerLib
import com.google.firebase.messaging.FirebaseMessagingService

class MyFirebaseService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        super.onNewToken(token)
        AppsFlyerLib.getInstance().updateServerUninstallToken(applicationContext, token)
    }
}
