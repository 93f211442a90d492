/*
 * Builds and sends Swrve analytics through shared static state. Swrve_NewEvent names the event and
 * empties the payload, Swrve_AddParam fills it, and Swrve_SendEvent sends it either as a user
 * update or as a named event, so calls must come in that order. Because the name and payload are
 * static, building two events at once mixes their parameters. Purchases and currency awards go
 * straight to the SDK without touching that state. Exceptions from the SDK calls are caught and
 * only logged.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.util.Log;

import com.swrve.sdk.SwrveSDK;

import java.util.HashMap;
import java.util.Map;

public class GameSwrve {

    private static Activity mActivity = null;
    static boolean mforceDebug = false;
    private static String TAG = "TTF-Swrve";
    /**
     * Null until the first Swrve_NewEvent call. Sending before that makes startsWith throw a
     * NullPointerException, which the catch in Swrve_SendEvent only logs.
     */
    static String Swrve_event;
    /**
     * One map is reused for every event. Sending does not clear it, so a second send without a new
     * Swrve_NewEvent repeats the same parameters.
     */
    static Map<String,String> Swrve_payload = new HashMap<String,String>();

    public GameSwrve()
	{
        if (mforceDebug) Log.d(TAG, "Create, mActivity = " + mActivity);
	}
    public static void init() {
        if (mforceDebug) Log.d(TAG, "init(), mActivity = " + mActivity);
    }
    public static void exit() {
    }


    public static void setActivity(Activity activity) {
        mActivity = activity;
        if (mforceDebug) Log.d(TAG, "setActivity() = " + mActivity);
    }

    public static void Swrve_NewEvent(String event) {

        Swrve_event = event;
        // Clearing here keeps keys from the previous event out of the new one.
        Swrve_payload.clear();
        try {
            if (mforceDebug) {
                Log.d(TAG, "New Event " + event);
            }
        } catch (Exception e) {
            android.util.Log.d(TAG, "exception has occured :- " + e.getMessage());
        }
    }

    public static void Swrve_AddParam(String key, String substr) {

        try {
            if (mforceDebug) {
                Log.d(TAG, "AddParam (string)" + " Key = " + key + ",  Param = " + substr);
            }
            // A repeated key overwrites the earlier value, so only the last one is sent.
            Swrve_payload.put(key, substr);
        } catch (Exception e) {
            android.util.Log.d(TAG, "exception has occured :- " + e.getMessage());
        }
    }

    public static void Swrve_SendEvent() {
        try {

            // events named USERUPDATE... are sent as user property updates
            if (Swrve_event.startsWith("USERUPDATE")) {
            if (mforceDebug) {
                Log.d(TAG, "Send userUpdate = " + Swrve_event);
            }
                // Only the payload is passed here; the event name itself is not sent as a user
                // update.
                SwrveSDK.userUpdate(Swrve_payload);
            } else {
            if (mforceDebug) {
                Log.d(TAG, "Send Event = " + Swrve_event);
            }
            SwrveSDK.event(Swrve_event, Swrve_payload);
            }
        } catch (Exception e) {
            android.util.Log.d(TAG, "exception has occured :- " + e.getMessage());
        }
    }

    public static void Swrve_PurchaseVirtualItem(String name, String currency, int cost, int quantity) {

        try {
            if (mforceDebug) {
                Log.d(TAG, "Purchase Virtual Item = " + name + ",  currency = " + currency +  ",  cost = " + cost +  ",  quantity = " + quantity);
            }
            SwrveSDK.purchase(name, currency, cost, quantity);
        } catch (Exception e) {
            android.util.Log.d(TAG, "exception has occured :- " + e.getMessage());
        }
    }
    /**
     * Unlike the integer cost in a purchase, the amount is a double, so fractional amounts pass
     * through as given.
     */
    public static void Swrve_AwardVirtualCurrency(String currency, double amount) {

        try {
            if (mforceDebug) {
                Log.d(TAG, "Award Virtual Currency = " + currency + ",  amount = " + amount);
            }
            SwrveSDK.currencyGiven(currency, amount);
        } catch (Exception e) {
            android.util.Log.d(TAG, "exception has occured :- " + e.getMessage());
        }
    }


}
