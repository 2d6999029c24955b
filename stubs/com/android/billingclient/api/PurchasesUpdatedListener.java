/*
 * Stand-in for Google Play Billing's PurchasesUpdatedListener; the billing stand-in delivers no
 * purchases, so it is never called.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<?> purchases);
}
