/*
 * Wraps the Google Play Billing client for a fixed list of in-app product ids: it connects,
 * queries product details and existing purchases, launches purchase flows, and acknowledges and
 * consumes purchases. Billing callbacks arrive asynchronously. Each stores its results in maps
 * keyed by product id, then sets a flag and calls notifyAll on mutex. Blocking methods wait on
 * mutex for up to 8 intervals of 500 ms (about 4 s) for that flag. connect() must run first
 * because every query uses billing_client. Index-based methods map positions in the constructor's
 * array to product ids.
 */
package com.synotra.LEGOgame.util;

import android.app.Activity;
import android.util.Log;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.synotra.LEGOgame.GameIAP;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class HelpGPB {

    /**
     * Gates the debug-level lines written by alert() and complain().
     */
    private static boolean force_debug = true;

    /**
     * Static, so it is shared by all instances; it is only checked for null before the static
     * GameIAP.setQueryState calls.
     */
    private static GameIAP game_iap = null;
    /**
     * Monitor for wait/notifyAll on the three flags, also taken while callbacks update the
     * purchased map.
     */
    private Object mutex = null;
    private Activity ref_activity = null;
    private Pair<String, String> last_set_developer_payload = new Pair<>("", "");
    /**
     * Index into str_all_skus of the last signature-valid purchase from onPurchasesUpdated; -1
     * until then.
     */
    private int last_successful_purchase_index = -1;

    private List<SkuDetails> available_skus = new ArrayList<>();
    private List<Purchase> purchased_skus = new ArrayList<>();
    /**
     * Each flag is cleared before its request is sent and set by the matching callback; the waits
     * below poll them.
     */
    private boolean flag_available_skus = false;
    private boolean flag_purchased_skus = false;
    private boolean flag_ack_of_purchased_sku = false;
    /**
     * Result of the most recent acknowledge request; it starts as OK and is read by
     * isItemPurchased(String).
     */
    private BillingResponseCodeHelper result_of_ack_purchased_sku = BillingResponseCodeHelper.OK;

    private String[] str_all_skus = null;

    /**
     * Both maps are keyed by product id; a purchase is stored under the first id returned by
     * getSkus().
     */
    private Map<String, SkuDetails> dict_available_skus = null;
    private Map<String, Purchase> dict_purchased_skus = null;

    private boolean[] purchasedItemsTable;
    /**
     * Parallel to str_all_skus: an entry becomes 1 after a successful consume and stays 1 until
     * clearConsumeTable().
     */
    private int[] consumed_items_table;

    /**
     * 500 ms times 8 intervals bounds each blocking wait at about 4000 ms.
     */
    private static final int time_out_in_ms = 500;
    private static final int count_of_waiting_interval = 8;

    // *** Google productional API ***
    private BillingClient billing_client = null;
    private BillingClientStateListener billing_client_state_listener = null;
    private PurchasesUpdatedListener purchase_update = null;
    private SkuDetailsResponseListener sku_details_response_listener = null;
    private PurchasesResponseListener purchases_response_listener = null;
    private ConsumeResponseListener consume_response_listener = null;
    private AcknowledgePurchaseResponseListener acknowledge_purchase_response_listener = null;

    private static String tag = "TTF-HelpGPB";

    private static void alert(String message) {
        String alertTitle = "ALERT: ";
        if (force_debug)
            Log.d(tag, alertTitle + message);
    }

    /**
     * Logs at error level and also through alert(), so with force_debug on the message appears at
     * both levels.
     */
    private static void complain(String message) {
        String complaintTitle = "**** IAP Error: ";
        if (force_debug) {
            Log.e(tag, complaintTitle + message);
        }
        Log.e(tag, complaintTitle + message);
        alert("Error: " + message);
    }

    public static void setInstanceGameIAPtoHelpGPB (GameIAP game_iap) {
        HelpGPB.game_iap = game_iap;
    }

    /**
     * Checks equal length and that every id of the first list appears in the second, ignoring
     * order. {"a","b"} against {"b","a"} gives true. Duplicates are not counted, so {"a","a"}
     * against {"a","b"} also gives true.
     */
    public static boolean compareSkus(String[] firstList, String[] secondList) {
        if (firstList.length != secondList.length) {
            return false;
        } else {
            for (String sku1: firstList) {
                boolean found = false;
                for (String sku2: secondList) {
                    if (sku2.equals(sku1)) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Re-checks the flag after each wakeup and returns silently on timeout; callers then find
     * dict_available_skus empty or stale.
     */
    private void waitAvailableSku() throws InterruptedException {
        synchronized (mutex) {
            for (int tries = 0; tries < count_of_waiting_interval && !flag_available_skus  ; ++tries) {
                mutex.wait(time_out_in_ms);
            }
        }
    }

    /**
     * Returns true when the flag was set before count_of_waiting_interval waits had passed. With
     * n_timeouts 8, a flag set during the second wait leaves tries at 1 and returns true. If all 8
     * waits expire, tries is 8 and the method returns false.
     */
    private boolean waitPurchasedSku(int n_timeouts) throws InterruptedException {
        synchronized (mutex) {
            int tries = 0;
            for (tries = 0; tries < n_timeouts && !flag_purchased_skus  ; ++tries) {
                mutex.wait(time_out_in_ms);
            }
            if (tries < count_of_waiting_interval) {
                return true;
            }
        }
        return false;
    }

    public HelpGPB (String[] _skus) {
        mutex = new Object();
        // The copy keeps later changes to the caller's array from shifting index lookups.
        str_all_skus = _skus.clone();
        consumed_items_table = new int[str_all_skus.length];
        clearConsumeTable();
        dict_available_skus = new HashMap<String, SkuDetails>();
        dict_purchased_skus = new HashMap<String, Purchase>();
        purchasedItemsTable = new boolean[_skus.length];

        // On OK it stores the details by id; a count mismatch is only logged, and waiters are
        // still released. On a non-OK code the flag stays false, so waiters time out.
        sku_details_response_listener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                if (BillingResponseCodeHelper.fromId(billingResult.getResponseCode()) == BillingResponseCodeHelper.OK) {
                    available_skus = skuDetailsList;
                    for (SkuDetails sku_details : available_skus) {
                        dict_available_skus.put(sku_details.getSku(), sku_details);
                    }
                    if (available_skus.size() != str_all_skus.length) {
                        complain("not corect size of  sku_details_list");
                    }
                    synchronized (mutex) {
                        flag_available_skus = true;
                        mutex.notifyAll();
                    }
                } else {
                    complain(billingResult.getDebugMessage());
                }
            }
        };

        // A non-empty OK result replaces the purchased map. An empty one keeps the old entries but
        // still sets the flag. A failure with an empty list is not logged.
        purchases_response_listener = new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                if (BillingResponseCodeHelper.fromId(billingResult.getResponseCode()) == BillingResponseCodeHelper.OK) {
                    synchronized (mutex) {
                        if (list.size() > 0) {
                            dict_purchased_skus.clear();
                            purchased_skus = list;
                            for (Purchase purchase: list) {
                                dict_purchased_skus.put(purchase.getSkus().get(0), purchase);
                            }
                        }
                        flag_purchased_skus = true;
                        mutex.notifyAll();
                    }
                } else {
                    if (list.size() > 0) {
                        complain(billingResult.getDebugMessage());
                    }
                }
            }
        };

        billing_client_state_listener = new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("IAP", "Billing service disconnected.");
                // Dropping cached data and flags makes later blocking calls wait for new queries
                // instead of using old results.
                clearAll();
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Log.d("IAP", "Billing service connected.");
                int respondCode = billingResult.getResponseCode();

                if (BillingResponseCodeHelper.fromId(respondCode) != BillingResponseCodeHelper.OK) {
                    complain("Problem setting up in-app billing: " + BillingResponseCodeHelper.fromId(respondCode).toString());
                    if (game_iap != null) {
                        GameIAP.setQueryState(GameIAP.FnInventoryQueryState.FNINVENTORYQUERYSTATE_COMPLETEFAILED);
                    }
                    return;
                }

                if (force_debug) Log.d("IAP", "Setup finished.");

                if (force_debug) Log.d("IAP", "Setup successful. Querying inventory.");

                // Both queries are only started here, so COMPLETESUCCESS is reported before their
                // results arrive.
                startAsyncGetAvailableProductsToBuy();
                startAsyncGetPurchasedProducts();

                if (game_iap != null) {
                    GameIAP.setQueryState(GameIAP.FnInventoryQueryState.FNINVENTORYQUERYSTATE_COMPLETESUCCESS);
                }
            }
        };

        // Only purchases that pass isSignatureValid() are stored, each replacing any entry for its
        // id. The flag is set even when none pass, which wakes anyone waiting after
        // startPurchaseFlow().
        purchase_update = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
                int respondCode = billingResult.getResponseCode();
                if (BillingResponseCodeHelper.fromId(respondCode) != BillingResponseCodeHelper.OK) {
                    complain("PurchasesUpdated: " + BillingResponseCodeHelper.fromId(respondCode).toString());
                } else {
                    synchronized (mutex) {
                        for (Purchase purchase : purchases) {
                            if (isSignatureValid(purchase)) {
                                String sku_id = purchase.getSkus().get(0);
                                if (dict_purchased_skus.containsKey(sku_id)) {
                                    dict_purchased_skus.remove(sku_id);
                                }
                                dict_purchased_skus.put(sku_id, purchase);
                                last_successful_purchase_index = findIndexBySkuId(sku_id);
                            }
                        }
                        flag_purchased_skus = true;
                        mutex.notifyAll();
                    }
                }
            }
        };

        consume_response_listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                int respondCode = billingResult.getResponseCode();
                // findSkuIdByToken() first waits on flag_purchased_skus, which
                // consumeAsyncPurchase() cleared, so the lookup can take up to about 4 s before it
                // runs. It must run before the entry is removed below, or the token would not be
                // found.
                String sku_id = findSkuIdByToken(purchaseToken);

                if (BillingResponseCodeHelper.fromId(respondCode) != BillingResponseCodeHelper.OK) {
                    complain("Sku'"+sku_id+"' don't cunsume with err'" + BillingResponseCodeHelper.fromId(respondCode).toString()+"\'");
                } else {
                    synchronized (mutex) {
                        if (dict_purchased_skus.containsKey(sku_id)) {
                            dict_purchased_skus.remove(sku_id);
                        }
                        int index = findIndexBySkuId(sku_id);
                        // An unknown token yields "", so the index is -1 and no entry is marked.
                        if (index != -1) {
                            consumed_items_table[index] = 1;
                        }
                        // Wakes consumeBlockingPurchase(), which waits on this flag.
                        flag_purchased_skus = true;
                        mutex.notifyAll();
                    }
                }
            }
        };

        acknowledge_purchase_response_listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                // The wait in isItemPurchased(String) releases mutex, so this callback can take it
                // and notify the waiting thread.
                synchronized (mutex) {
                    result_of_ack_purchased_sku = BillingResponseCodeHelper.fromId(billingResult.getResponseCode());
                    if (result_of_ack_purchased_sku != BillingResponseCodeHelper.OK) {
                        complain("AcknowledgePurchaseResponse() with err'" + BillingResponseCodeHelper.fromId(billingResult.getResponseCode()).toString()+"\'");
                    }
                    flag_ack_of_purchased_sku = true;
                    mutex.notifyAll();
                }
            }
        };
    }

    /**
     * Linear search over the constructor's ids; returns -1 when the id is absent.
     */
    public int findIndexBySkuId(String sku_id) {
        int index = 0;
        for (String str: str_all_skus) {
            if (str.equals(sku_id))
                return index;
            ++index;
        }
        return -1;
    }

    /**
     * Returns the first product id of the purchase whose token matches, or "" when none matches or
     * the map is empty. A timeout in the wait is not reported separately.
     */
    String findSkuIdByToken(String token) {
        try {
            waitPurchasedSku(count_of_waiting_interval);
        } catch (Exception e) {
            complain("findSkuIdByTokenInPurchasedDict was exeption "+e.toString());
        }
        if (dict_purchased_skus.isEmpty()) {
            return "";
        }
        for (Purchase purchase: dict_purchased_skus.values()) {
            if (Objects.equals(purchase.getPurchaseToken(), token)) {
                return purchase.getSkus().get(0);
            }
        }
        return "";
    }

    /**
     * Afterwards both maps are empty and both flags false until
     * startAsyncGetAvailableProductsToBuy() and startAsyncGetPurchasedProducts() run again.
     */
    public void clearAll() {
        flag_purchased_skus = false;
        flag_available_skus = false;
        available_skus.clear();
        purchased_skus.clear();
        dict_available_skus.clear();
        dict_purchased_skus.clear();
    }

    public void clearConsumeTable() {
        Arrays.fill(consumed_items_table, 0);
    }

    public void close() {
        clearAll();
    }

    /**
     * The client delivers new purchases to purchase_update. Setup finishes asynchronously in
     * onBillingSetupFinished(), which starts the inventory queries.
     */
    public void connect(Activity ref_activity) {
        this.ref_activity = ref_activity;
        billing_client = BillingClient.newBuilder(ref_activity).setListener(purchase_update).enablePendingPurchases().build();
        billing_client.startConnection(billing_client_state_listener);
        if (game_iap != null) {
            GameIAP.setQueryState(GameIAP.FnInventoryQueryState.FNINVENTORYQUERYSTATE_QUERYING);
        }
    }

    /**
     * Returns true once a consume request is sent, not when it succeeds. It returns false for an
     * out-of-range index or an item isItemPurchased() rejects, and that check may itself send an
     * acknowledge and block. The flag is cleared first so the consume callback's set marks
     * completion.
     */
    public boolean consumeAsyncPurchase(int index) {
        boolean result_of_op = false;
        String sku = getSkuStringFromIndex(index);
        if (sku.isEmpty()) {
            return result_of_op;
        }
        if (!isItemPurchased(sku)) {
            return result_of_op;
        }
        result_of_op = true;
        if (consume_response_listener != null) {
            ConsumeParams cp = ConsumeParams.newBuilder().setPurchaseToken(dict_purchased_skus.get(sku).getPurchaseToken()).build();
            synchronized (mutex) {
                flag_purchased_skus = false;
            }
            billing_client.consumeAsync(cp, consume_response_listener);
        }
        return result_of_op;
    }

    public boolean consumeBlockingPurchase(int index) {
        boolean result_of_op = false;

        // The consume runs on its own thread while this thread waits on the shared flag. The
        // result therefore reflects that flag, not the consume outcome; getConsumeTable() holds
        // the per-index mark.
        Thread t1 = new Thread() {
            public void run() {
                consumeAsyncPurchase(index);
            }
        };

        t1.start();

        try {
            result_of_op = waitPurchasedSku(count_of_waiting_interval);
        } catch (Exception ignored) {
        }
        return result_of_op;
    }

    public int[] getConsumeTable() {
        // Returns the live array, so later consumes show up in it and caller writes change it.
        return consumed_items_table;
    }

    public boolean getFlagActualPurchase() {
        synchronized (mutex) {
            return flag_purchased_skus;
        }
    }

    public Pair<String, String> getLastSetPayLoad() {
        return last_set_developer_payload;
    }

    public int getLastSuccessfulPurchaseIndex() {
        return last_successful_purchase_index;
    }

    /**
     * Blocks for up to about 4 s until product details arrive, then looks up the price by id.
     */
    public String getPriceOfSku(int index) throws InterruptedException {
        waitAvailableSku();
        if (index >= str_all_skus.length) {
            complain("getPriceOfSKu() item out of range: " + index);
            return "";
        }
        return getPriceOfSku(str_all_skus[index]);
    }

    /**
     * Returns the formatted price from the cached details, or "" when that id has no details.
     */
    public String getPriceOfSku(String sku) {
        if(dict_available_skus.isEmpty()) {
            complain("This sku is not available because list of available sku is empty");
            return "";
        }
        if (dict_available_skus.containsKey(sku)) {
            return dict_available_skus.get(sku).getPrice();
        }  else {
            complain("This sku is not available because it is not in the list of available sku");
        }
        return "";
    }

    public String getSkuStringFromIndex(int index) {
        if (index >= str_all_skus.length) {
            complain("isItemPurchased() item out of range: " + index);
            return "";
        }
        return str_all_skus[index];
    }

    /**
     * Blocks for up to about 4 s on the purchase query before checking the id.
     */
    public boolean isItemPurchased(int index) throws InterruptedException {
        waitPurchasedSku(count_of_waiting_interval);
        if (index >= str_all_skus.length) {
            complain("isItemPurchased() item out of range: " + index);
            return false;
        }
        return isItemPurchased(str_all_skus[index]);
    }

    /**
     * Returns true only for a purchase in state PURCHASED whose acknowledge result is OK. A
     * pending purchase or an unknown id returns false.
     */
    public boolean isItemPurchased(String sku) {
        if (dict_purchased_skus.isEmpty()) {
            complain("This sku is not available because list of purchased sku is empty");
            return false;
        } else if (dict_purchased_skus.containsKey(sku)) {
            if (dict_purchased_skus.get(sku).getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!dict_purchased_skus.get(sku).isAcknowledged()) {
                    // An unacknowledged purchase is acknowledged here, and the thread then blocks
                    // for up to about 4 s on the callback.
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(dict_purchased_skus.get(sku).getPurchaseToken())
                                    .build();
                    synchronized (mutex) {
                        flag_ack_of_purchased_sku = false;
                        billing_client.acknowledgePurchase(acknowledgePurchaseParams, acknowledge_purchase_response_listener);
                        for (int tries = 0; tries < count_of_waiting_interval && !flag_ack_of_purchased_sku  ; ++tries) {
                            try {
                                mutex.wait(time_out_in_ms);
                            } catch (Exception e) {
                                complain("it was exeption'"+e.toString()+"'"+" in isItemPurchased()");
                            }
                        }
                    }
                }
                // For an already acknowledged purchase no request is made, so this reads the
                // result left by the previous acknowledge of any item, which is OK initially.
                if (result_of_ack_purchased_sku == BillingResponseCodeHelper.OK) {
                    return true;
                } else {
                    // After a failed acknowledge the entry is dropped, so later calls return false
                    // until purchases are queried again.
                    if (dict_purchased_skus.containsKey(sku)) {
                        dict_purchased_skus.remove(sku);
                    }
                }
            }
        } else {
            complain("This sku is not available because it is not in the list of available sku");
        }
        return false;
    }

    /**
     * Runs in order: the index range check, the connection check, the purchase check (which may
     * acknowledge), then the signature check on the stored purchase.
     */
    public boolean isItemPurchasedAndValidated(int index) {
        if (getSkuStringFromIndex(index).isEmpty()) {
            complain("isItemPurchased() item out of range: " + index);
            return false;
        }
        if (!isReady()) {
            String message = "Billing not connected, do nothing "; complain(message);
            return false;
        }
        boolean result_of_op = false;
        try {
            result_of_op = isItemPurchased(index);
        } catch (Exception e) {
            complain("isItemPurchased() was exeption " + e.toString());
            return false;
        }
        if (result_of_op) {
            result_of_op = isSignatureValid(dict_purchased_skus.get(str_all_skus[index]));
        }
        return result_of_op;
    }

    public synchronized boolean isReady() {
        // False before connect() has created the client.
        return  billing_client != null ? billing_client.isReady() : false;
    }

    public boolean isSignatureValid(@NonNull Purchase purchase) {
        // Delegates to Security.verifyPurchase with the purchase's original JSON and its
        // signature.
        return Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    public void startAsyncGetAvailableProductsToBuy() {
        synchronized (mutex) {
            // Clearing the flag first makes waitAvailableSku() block until this query's response
            // arrives.
            flag_available_skus = false;
            List<String> skuIDs = new ArrayList<>(Arrays.asList(str_all_skus));
            SkuDetailsParams.Builder skuDetailsParams = SkuDetailsParams.newBuilder();
            skuDetailsParams.setSkusList(skuIDs).setType(BillingClient.SkuType.INAPP);
            billing_client.querySkuDetailsAsync(skuDetailsParams.build(), sku_details_response_listener);
        }
    }

    public void startAsyncGetPurchasedProducts() {
        synchronized (mutex) {
            flag_purchased_skus = false;
            billing_client.queryPurchasesAsync(BillingClient.SkuType.INAPP, purchases_response_listener);
        }
    }

    /**
     * Refuses ids that are already owned and validated. It then waits for product details, because
     * startPurchaseFlow() needs them in dict_available_skus.
     */
    public boolean startAsyncPurchaseFlow(int index) {
        if (getSkuStringFromIndex(index).isEmpty()) {
            complain("isItemPurchased() item out of range: " + index);
            return false;
        }
        if (isItemPurchasedAndValidated(index)) {
            complain("This inapp was purchased");
            return false;
        }
        try {
            waitAvailableSku();
        } catch (Exception e) {
            complain("in startPurchaseFlow was exeption " + e.toString());
        }
        return startPurchaseFlow(str_all_skus[index]);
    }

    /**
     * Returns true whenever a launch was attempted; a non-OK launch code is only logged. Clearing
     * flag_purchased_skus makes later purchase waits block until onPurchasesUpdated() or a new
     * query sets it.
     */
    public boolean startPurchaseFlow(String sku) {
        synchronized (mutex) {
            boolean result_of_op = false;
            if (dict_available_skus.isEmpty()  || !dict_available_skus.containsKey(sku)) {
                complain("startPurchaseFlow error dict_available_skus is empty or dict_available_skus is not contain the key");
                return result_of_op;
            }
            result_of_op = true;
            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(dict_available_skus.get(sku)).build();
            int responseCode = billing_client.launchBillingFlow(ref_activity, billingFlowParams).getResponseCode();
            if (BillingResponseCodeHelper.fromId(responseCode) != BillingResponseCodeHelper.OK) {
                complain("Purchase sku: "+sku+", error: " + BillingResponseCodeHelper.fromId(responseCode).toString());
            }
            flag_purchased_skus = false;
            return result_of_op;
        }
    }

}
