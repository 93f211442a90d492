/*
 * Stand-in for Play Billing's BillingClientStateListener, which no registry serves: hears the
 * end of the connection set-up.
 */
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
