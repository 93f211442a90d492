/*
 * Tests GameIAP's static FromNative_* purchase calls on the engine thread against the billing
 * store, once the game is running. initIap sets GameIAP up and waits until it is connected and its
 * inventory query has finished. The checks then read the store through BillingClients built in
 * this file, apart from GameIAP. The store keeps its purchases from test to test, so tests that
 * record a purchase empty the store before and again in finally.
 */
package com.wb.goog.legoswtfa;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.synotra.LEGOgame.GameIAP;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Purchases as the engine drives them: GameIAP.FromNative_* from the engine's thread, after startGame's set-up. */
public class PurchaseTest extends AppTestBase {

    private static final String TFABUNDLE = "com.wb.legoswtfa.tfabundle";           // index 1
    private static final String ADVENTURES = "com.wb.legoswtfa.adventuresbundle";  // index 2
    private static final String PROLOGUE = "com.wb.legoswtfa.prologueendor";        // index 3

    @Test
    public void initConnectsAndCompletesTheInventoryQuery() throws Exception {
        startGame();
        initIap();

        // After initIap, both the connection and the first inventory query are reported done.
        assertTrue(onEngineThread(GameIAP::FromNative_IsConnected));
        assertTrue(onEngineThread(GameIAP::FromNative_hasConnectionQueryCompleted));
    }

    @Test
    public void pricesComeFromTheCatalogueOnceInitHasRun() throws Exception {
        startGame();
        // A fresh process: the helper does not exist before the first init.
        Field helper = GameIAP.class.getDeclaredField("g_p_b");
        helper.setAccessible(true);
        // Setting the static field g_p_b to null through reflection undoes whatever an earlier
        // test's init left in the process.
        helper.set(null, null);
        // Before any init, a price request gets the error text instead of a price.
        assertEquals("IAP_ERROR_NULL_INVENTORY", onEngineThread(() -> GameIAP.FromNative_GetPrice(0)));

        // Asked right after init: the price waits for the store's answer. 7 is not sold, 11 is past the end.
        String prices = onEngineThread(() -> {
            // Init and the price reads run in one engine-thread block with no main-thread pump in
            // between. Index 0 still gives "$14.99", so GetPrice waits for the store. Indices 7
            // and 11 each give "", hence "$14.99||".
            GameIAP.FromNative_Init();
            return GameIAP.FromNative_GetPrice(0) + "|" + GameIAP.FromNative_GetPrice(7) + "|" + GameIAP.FromNative_GetPrice(11);
        });
        assertEquals("$14.99||", prices);
    }

    @Test
    public void purchaseFlowAnswersUnpaidAndNothingBecomesOwned() throws Exception {
        emptyStore();
        startGame();
        initIap();

        // Purchase starts the store flow; its end is seen only through HelpGPB's USER_CANCELED log
        // line, so this polls for it.
        onEngineThread(() -> { GameIAP.FromNative_Purchase(0); return null; });
        assertTrue(pumpUntil(() -> unpaidAnswers() > 0));

        // An unpaid flow leaves no last item (-1), nothing to check and nothing owned.
        assertEquals(-1, (int) onEngineThread(GameIAP::FromNative_GetLastPurchaseItem));
        assertFalse(onEngineThread(GameIAP::FromNative_NeedToCheckPurchase));
        assertFalse(onEngineThread(() -> GameIAP.FromNative_IsItemPurchased(0)));
        assertTrue(heldByStore().isEmpty());
    }

    @Test
    public void noFlowIsLaunchedForAProductNotSoldOrPastTheEnd() throws Exception {
        emptyStore();
        startGame();
        initIap();

        // Indices 7 and 11 start no flow, so after 300 pumps no unpaid answer has been logged.
        onEngineThread(() -> { GameIAP.FromNative_Purchase(7); GameIAP.FromNative_Purchase(11); return null; });
        pump(300);
        assertEquals(0, unpaidAnswers());
        assertEquals(-1, (int) onEngineThread(GameIAP::FromNative_GetLastPurchaseItem));
    }

    @Test
    public void recordedPurchaseIsAcknowledgedButNotValidated() throws Exception {
        emptyStore();
        // Recorded before the game starts, so the inventory query at init finds it.
        BillingClient.recordPurchase(TFABUNDLE);
        try {
            startGame();
            initIap();

            // Neither index 0 nor index 1 (TFABUNDLE's index) reads as purchased, although the
            // store holds that purchase.
            assertFalse(onEngineThread(() -> GameIAP.FromNative_IsItemPurchased(0)));
            assertFalse(onEngineThread(() -> GameIAP.FromNative_IsItemPurchased(1)));
            List<Purchase> held = heldByStore();
            assertEquals(1, held.size());
            assertEquals(TFABUNDLE, held.get(0).getSkus().get(0));
            // The purchase has been acknowledged by the time init's queries finish.
            assertTrue(held.get(0).isAcknowledged());
        } finally {
            emptyStore();
        }
    }

    @Test
    public void consumeUsesUpARecordedPurchaseAndIgnoresAnIndexPastTheEnd() throws Exception {
        emptyStore();
        BillingClient.recordPurchase(ADVENTURES);
        try {
            startGame();
            initIap();

            // Index 11 is past the end, so nothing is consumed and the purchase is still held.
            onEngineThread(() -> { GameIAP.FromNative_Consume(11); return null; });
            assertEquals(1, heldByStore().size());

            onEngineThread(() -> { GameIAP.FromNative_Consume(2); return null; });
            // HelpGPB's consume answer waits up to 4 s on the main thread before marking the item.
            assertTrue(pumpUntil(() -> heldByStore().isEmpty()));
        } finally {
            emptyStore();
        }
    }

    @Test
    public void needToCheckPurchaseQueriesTheStoreAgain() throws Exception {
        emptyStore();
        try {
            startGame();
            initIap();
            // Bought after the inventory query: only a fresh query sees it.
            BillingClient.recordPurchase(PROLOGUE);

            // NeedToCheckPurchase answers true, and the fresh query it runs finds PROLOGUE and
            // acknowledges it, yet index 3 still does not read as purchased.
            assertTrue(onEngineThread(GameIAP::FromNative_NeedToCheckPurchase));
            assertFalse(onEngineThread(() -> GameIAP.FromNative_IsItemPurchased(3)));
            List<Purchase> held = heldByStore();
            assertEquals(1, held.size());
            assertTrue(held.get(0).isAcknowledged());

            onEngineThread(() -> { GameIAP.FromNative_Exit(); return null; });
        } finally {
            emptyStore();
        }
    }

    private void startGame() throws Exception {
        startGame(new Intent(Intent.ACTION_MAIN).setClassName("com.wb.goog.legoswtfa", GameActivity.class.getName()));
    }

    /** FromNative_Init as the engine calls it, then the connection and both store answers. */
    private static void initIap() throws Exception {
        // Init runs on the engine thread while the store answers on the main thread, so this polls
        // until both are in.
        onEngineThread(() -> { GameIAP.FromNative_Init(); return null; });
        assertTrue(pumpUntil(() -> GameIAP.FromNative_IsConnected() && GameIAP.FromNative_hasConnectionQueryCompleted()));
        // More pumps let work queued after those answers run before the test goes on.
        pump(200);
    }

    /** How often HelpGPB reported a purchase flow that the user did not pay. */
    private static int unpaidAnswers() {
        // Counts matching lines in the log for tag TTF-HelpGPB.
        int n = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TTF-HelpGPB")) {
            if (item.msg.contains("PurchasesUpdated: USER_CANCELED")) {
                n++;
            }
        }
        return n;
    }

    /** A client of its own, connected to the store (the stand-in's process-wide store). */
    private static BillingClient storeClient() throws Exception {
        // The purchase-update listener ignores everything, because this client is used only to
        // query and consume.
        BillingClient client = BillingClient.newBuilder(RuntimeEnvironment.getApplication()).setListener((r, p) -> { }).build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
        // startConnection returns at once, so the client is ready only after pumping.
        assertTrue(pumpUntil(client::isReady));
        return client;
    }

    private static List<Purchase> heldBy(BillingClient client) throws Exception {
        AtomicReference<List<Purchase>> held = new AtomicReference<>();
        // The callback stores the list, and the loop waits until a list has been set.
        client.queryPurchasesAsync(BillingClient.SkuType.INAPP, (r, list) -> held.set(list));
        assertTrue(pumpUntil(() -> held.get() != null));
        return held.get();
    }

    private static List<Purchase> heldByStore() throws Exception {
        return heldBy(storeClient());
    }

    /** Store state survives tests: consume whatever it holds, through a client of the test's own. */
    private static void emptyStore() throws Exception {
        BillingClient client = storeClient();
        for (Purchase p : heldBy(client)) {
            // Consumes each purchase by its token; the results are ignored, and the re-query below
            // checks the outcome.
            client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(p.getPurchaseToken()).build(), (r, t) -> { });
        }
        // Queries again until the store reports nothing held.
        assertTrue(pumpUntil(() -> heldBy(client).isEmpty()));
    }
}
