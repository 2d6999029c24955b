/*
 * Stand-in for the Play Store's install-referrer service (the Play Store can't be had here): the
 * Binder that the real installreferrer client binds to, answering the referrer details it was
 * given. The launch example and the tests install it into Robolectric's package manager under
 * PACKAGE and ACTION.
 */
package com.google.android.finsky.externalreferrer;

import android.os.Bundle;

public final class GetInstallReferrerService extends IGetInstallReferrerService.Stub {
    public static final String PACKAGE = "com.android.vending";
    public static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
    /** The oldest Play Store version code the client accepts. */
    public static final int MIN_VERSION_CODE = 80837300;

    private final Bundle details = new Bundle();

    public GetInstallReferrerService(String installReferrer, long clickSeconds, long installBeginSeconds,
            long clickServerSeconds, long installBeginServerSeconds, String installVersion, boolean instant) {
        details.putString("install_referrer", installReferrer);
        details.putLong("referrer_click_timestamp_seconds", clickSeconds);
        details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        details.putLong("referrer_click_timestamp_server_seconds", clickServerSeconds);
        details.putLong("install_begin_timestamp_server_seconds", installBeginServerSeconds);
        details.putString("install_version", installVersion);
        details.putBoolean("google_play_instant", instant);
    }

    /** The client's request: a Bundle naming its package; the answer is the referrer details. */
    @Override
    public Bundle c(Bundle request) {
        if (request == null || request.getString("package_name") == null) {
            throw new IllegalArgumentException("package_name is required");
        }
        return new Bundle(details);
    }
}
