/*
 * Stand-in for Google Play Billing's client (a billing service; the real client needs the Play
 * Store, which can't be had here), with the members the app calls. startConnection answers OK and
 * getBillingConfigAsync the country of the device's locale, each posted to the main thread as the
 * real client answers; no purchases flow through it. A test may make setup fail with a response
 * code (setSetupResponseCode) or make the Play Store answer nothing (setServiceSilent).
 */
package com.android.billingclient.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class BillingClient {
    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    private static volatile int setupResponseCode = BillingResponseCode.OK;
    private static volatile boolean serviceSilent;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private BillingClient(Context context) {
        this.context = context;
    }

    public static void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    public static void setServiceSilent(boolean silent) {
        serviceSilent = silent;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        if (serviceSilent) return;
        int responseCode = setupResponseCode;
        mainHandler.post(() -> {
            connected = responseCode == BillingResponseCode.OK;
            listener.onBillingSetupFinished(new BillingResult(responseCode));
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        mainHandler.post(() -> {
            if (!connected) {
                listener.onBillingConfigResponse(new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED), null);
                return;
            }
            String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
            listener.onBillingConfigResponse(new BillingResult(BillingResponseCode.OK), new BillingConfig(country));
        });
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context.getApplicationContext());
        }
    }
}
