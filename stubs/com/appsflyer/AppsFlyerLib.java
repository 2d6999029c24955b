/*
 * Stand-in for the AppsFlyer attribution SDK (an ad service, not rebuilt here): it keeps the
 * uninstall-tracking token it is handed.
 */
package com.appsflyer;

import android.content.Context;

public final class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    private volatile String uninstallToken;

    private AppsFlyerLib() {}

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void updateServerUninstallToken(Context context, String token) {
        uninstallToken = token;
    }

    public String getServerUninstallToken() {
        return uninstallToken;
    }
}
