/*
 * Stand-in for Firebase Cloud Messaging's service (a push service, not rebuilt here): the service
 * the app extends to hear of new registration tokens.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }
}
