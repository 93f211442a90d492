/*
 * Stand-in for Play Billing's ConsumeResponseListener, which no registry serves: hears the
 * answer to a consume, with the purchase's token.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
