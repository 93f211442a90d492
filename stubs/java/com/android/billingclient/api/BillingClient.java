/*
 * Stand-in for Play Billing's BillingClient, which no registry serves: a plain store in this
 * process. It connects, answers product details from a small catalogue, holds only the purchases
 * that a test records, and answers every purchase flow unpaid. Answers come later, on the main
 * thread; a call made before the connection is ready answers SERVICE_DISCONNECTED.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    /** In-app products the store sells, with their prices. Ids not listed are unknown to it. */
    private static final Map<String, String> catalogue = new HashMap<>();

    static {
        catalogue.put("com.wb.legoswtfa.allpass", "$14.99");
        catalogue.put("com.wb.legoswtfa.tfabundle", "$9.99");
        catalogue.put("com.wb.legoswtfa.adventuresbundle", "$4.99");
        catalogue.put("com.wb.legoswtfa.prologueendor", "$1.99");
        catalogue.put("com.wb.legoswtfa.newadventurespoe", "$1.99");
        catalogue.put("com.wb.legoswtfa.newadventuresrathtar", "$1.99");
        catalogue.put("com.wb.legoswtfa.newadventuresottegan", "$1.99");
    }

    /** Purchases the store holds: one store per process, seen by every client. */
    private static final List<Purchase> held = new ArrayList<>();
    private static int lastToken = 0;

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean ready = false;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The context is ignored in this stub.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener = null;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds with no checks, while the library's build throws when no purchase listener was
         * set or pending purchases were not enabled.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * The test's own call (nothing in the app calls it): the store now holds an unacknowledged,
     * purchased item of this product, with a token. Its signature is not a real one, so it never
     * validates.
     */
    public static void recordPurchase(String sku) {
        synchronized (held) {
            lastToken++;
            held.add(new Purchase(sku, "token-" + lastToken, false));
        }
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * The connection always succeeds with OK on the next main-looper pass, and
     * onBillingServiceDisconnected is never called.
     */
    public void startConnection(final BillingClientStateListener listener) {
        later(new Runnable() {
            @Override
            public void run() {
                ready = true;
                listener.onBillingSetupFinished(ok());
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final boolean connected = ready;
        final BillingResult result = connected ? ok() : disconnected();
        final List<SkuDetails> found = new ArrayList<>();
        // Only in-app ids from the fixed catalogue are answered; any other type, or an unknown id,
        // just gives fewer details with an OK result.
        if (connected && SkuType.INAPP.equals(params.type)) {
            for (String sku : params.skus) {
                if (catalogue.containsKey(sku)) {
                    found.add(new SkuDetails(sku, catalogue.get(sku)));
                }
            }
        }
        later(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result, found);
            }
        });
    }

    public void queryPurchasesAsync(String skuType, final PurchasesResponseListener listener) {
        final boolean connected = ready;
        final BillingResult result = connected ? ok() : disconnected();
        final List<Purchase> found = new ArrayList<>();
        if (connected && SkuType.INAPP.equals(skuType)) {
            synchronized (held) {
                found.addAll(held);
            }
        }
        later(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result, found);
            }
        });
    }

    /** The flow is shown (OK); later the listener hears that the user did not pay. */
    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        // No purchase screen is shown and nothing is ever bought; the activity is ignored, and
        // every launched flow ends as USER_CANCELED.
        if (!ready) {
            return disconnected();
        }
        later(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED,
                        "The user did not pay for " + params.skuDetails.getSku() + "."), null);
            }
        });
        return ok();
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        final boolean connected = ready;
        later(new Runnable() {
            @Override
            public void run() {
                BillingResult result = connected ? notOwned() : disconnected();
                synchronized (held) {
                    int i = indexOf(params.purchaseToken);
                    if (connected && i >= 0) {
                        Purchase p = held.get(i);
                        held.set(i, new Purchase(p.getSkus().get(0), p.getPurchaseToken(), true));
                        result = ok();
                    }
                }
                listener.onAcknowledgePurchaseResponse(result);
            }
        });
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final boolean connected = ready;
        later(new Runnable() {
            @Override
            public void run() {
                BillingResult result = connected ? notOwned() : disconnected();
                synchronized (held) {
                    int i = indexOf(params.purchaseToken);
                    if (connected && i >= 0) {
                        held.remove(i);
                        result = ok();
                    }
                }
                listener.onConsumeResponse(result, params.purchaseToken);
            }
        });
    }

    private static int indexOf(String token) {
        for (int i = 0; i < held.size(); i++) {
            if (held.get(i).getPurchaseToken().equals(token)) {
                return i;
            }
        }
        return -1;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }

    private static BillingResult disconnected() {
        return new BillingResult(BillingResponseCode.SERVICE_DISCONNECTED, "Billing service is not connected.");
    }

    private static BillingResult notOwned() {
        return new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "The item is not owned.");
    }

    private void later(Runnable r) {
        main.post(r);
    }
}
