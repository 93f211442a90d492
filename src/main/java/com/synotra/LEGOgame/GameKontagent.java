/*
 * Forwards game analytics to the Kontagent SDK through static methods. Kontagent_LogEvent builds a
 * map of up to three nested sub-parameters plus an optional level and value, then sends it as a
 * custom event. Kontagent_LogRevenue reports an integer revenue amount. The stored activity, the
 * constructor and init only feed debug logging, which runs only when mforceDebug is set.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.util.Log;

import com.kontagent.Kontagent;

import java.util.HashMap;
import java.util.Map;

public class GameKontagent {

    private static Activity mActivity = null;
    /**
     * Package-visible and false by default; every debug log in this class is gated on it.
     */
    static boolean mforceDebug = false;
    private static String TAG = "TTF-Kontagent";

    public GameKontagent()
	{
        if (mforceDebug) Log.d(TAG, "Create, mActivity=" + mActivity);
	}
    public static void init() {
        if (mforceDebug) Log.d(TAG, "init(), mActivity=" + mActivity);
    }
    public static void exit() {
    }


    public static void setActivity(Activity activity) {
        mActivity = activity;
        if (mforceDebug) Log.d(TAG, "setActivity() = " + mActivity);
    }

       /**
        * inparam, key and key2 must be non-null, because their length() calls sit outside the try.
        * Example: inparam "a", key "" and key2 "x" send only st1=a, since an empty key stops st3
        * as well.
        */
       public static void Kontagent_LogEvent(String event, String inparam, String key, String key2, boolean haslevel, String level, boolean has_value, String value) {
        try {
            if (mforceDebug) {
                Log.d(TAG, "LogEvent Event = " + event + " Param = " + inparam + " key = " + key + " key2 = " + key2);
                if (haslevel) {
                    Log.d(TAG, "Level = " + level);
                }
                if (has_value) {
                    Log.d(TAG, "Value = " + value);
                }
            }

        } catch (Exception e) {
            android.util.Log.d(TAG, "exception has occured :- " + e.getMessage());
        }
        Map params = new HashMap();

            // st2 and st3 are only sent when the preceding sub-parameters are present
            if (inparam.length() > 0) {
                params.put("st1", inparam);
                if (key.length() > 0) {
                    params.put("st2", key);
                    if (key2.length() > 0) {
                        params.put("st3", key2);
                    }
                }
            }

            if (haslevel) {
                // level and value are added only when their flags are true, so a flag of false
                // drops the string even if it is non-empty.
                params.put("l", level);
            }
            if (has_value) {
                params.put("v", value);
            }

        Kontagent.customEvent(event, params);
     }



    public static void Kontagent_LogRevenue(int value) {

        if (mforceDebug) Log.d(TAG, "LogRevenue item Price = " + value);
        // The int amount is passed through unchanged; no exception from this call is caught here.
        Kontagent.revenueTracking(value,null);
    }

}
