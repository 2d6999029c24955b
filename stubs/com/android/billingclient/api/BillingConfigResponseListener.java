/*
 * Stand-in for Google Play Billing's BillingConfigResponseListener: the answer to
 * getBillingConfigAsync, with no config unless the result is OK.
 */
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
