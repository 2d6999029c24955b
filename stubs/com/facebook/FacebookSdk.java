/*
 * Stand-in for the Facebook SDK (an ad service, not rebuilt here): it keeps whether auto init is
 * enabled and whether the SDK was fully initialized.
 */
package com.facebook;

public final class FacebookSdk {
    private static volatile boolean autoInitEnabled;
    private static volatile boolean fullyInitialized;

    private FacebookSdk() {}

    public static void setAutoInitEnabled(boolean enabled) {
        autoInitEnabled = enabled;
    }

    public static boolean getAutoInitEnabled() {
        return autoInitEnabled;
    }

    public static void fullyInitialize() {
        fullyInitialized = true;
    }

    public static boolean isFullyInitialized() {
        return fullyInitialized;
    }
}
