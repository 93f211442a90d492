/*
 * Stand-in for Play Billing's AcknowledgePurchaseResponseListener, which no registry serves:
 * hears the answer to an acknowledgement.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
