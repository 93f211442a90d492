/*
 * Stand-in for Play Billing's PurchasesResponseListener, which no registry serves: hears the
 * answer to a query of owned purchases.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
