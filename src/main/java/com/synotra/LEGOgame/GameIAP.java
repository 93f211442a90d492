/*
 * Exposes in-app purchases to native code through static FromNative_ methods that delegate to one
 * shared HelpGPB helper built over the s_allSkus product list. init, reached through
 * FromNative_Init, creates or clears the helper, connects it with the activity stored by
 * setActivity and starts asynchronous queries for products and purchases. Native code then polls
 * FromNative_IsConnected, FromNative_hasConnectionQueryCompleted and
 * FromNative_NeedToCheckPurchase, while inventoryQueryState changes only through setQueryState.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.util.Log;

import com.synotra.LEGOgame.util.HelpGPB;

public class GameIAP {
    static boolean debugLog = true;
    private static Activity mActivity;
    
    /**
     * FromNative_Consume, FromNative_IsItemPurchased and FromNative_Purchase use this directly, so
     * init must have run before them.
     */
    private static HelpGPB g_p_b;
    /**
     * Alternative SKU list; init passes s_allSkus, not this one, to the helper.
     */
    private static String[] s_allSkus_test = new String[]
    {
        "com.wb.lego.sampledev.purchase1",
        "com.wb.lego.sampledev.purchase2",
        "com.wb.lego.sampledev.purchase3",
        "com.wb.lego.sampledev.purchase4",
        "com.wb.lego.sampledev.purchase5",
        "com.wb.lego.sampledev.purchase6",
        "com.wb.lego.sampledev.purchase7",
        "com.wb.lego.sampledev.purchase8",
        "com.wb.lego.sampledev.purchase_9",
        "com.wb.lego.sampledev.purchase10",
        "com.wb.lego.sampledev.purchase11"
    };
    
	/**
	 * Array order defines the item index used by every native call, where index 0 is the first
	 * SKU; itemCounts and itemFlags are sized from this array.
	 */
	private static String[] s_allSkus = new String[]
    {
		"com.wb.legoswtfa.allpass",
		"com.wb.legoswtfa.tfabundle",
		"com.wb.legoswtfa.adventuresbundle",
		"com.wb.legoswtfa.prologueendor",
		"com.wb.legoswtfa.newadventurespoe",
		"com.wb.legoswtfa.newadventuresrathtar",
		"com.wb.legoswtfa.newadventuresottegan",
		"com.wb.legoswtfa.freemaker",
		"com.wb.legoswtfa.prequel",
		"com.wb.legoswtfa.rebels",
		"com.wb.legoswtfa.empire"
    };
    
    static int itemCounts[] = new int[s_allSkus.length];

    
    static boolean waitScreen = false;
    static boolean[] itemFlags = new boolean[s_allSkus.length];
    /**
     * Starts IDLE and is reset to IDLE by init; isInventoryQueryDone counts only COMPLETEFAILED
     * and COMPLETESUCCESS as done.
     */
    static FnInventoryQueryState inventoryQueryState = FnInventoryQueryState.FNINVENTORYQUERYSTATE_IDLE;
    public enum FnInventoryQueryState {
        FNINVENTORYQUERYSTATE_IDLE,
        FNINVENTORYQUERYSTATE_QUERYING,
        FNINVENTORYQUERYSTATE_COMPLETEFAILED,
        FNINVENTORYQUERYSTATE_COMPLETESUCCESS,
    }
    
    private static String TAG = "TTF-GameIAP";
    
    public GameIAP()
    {
        if(debugLog) Log.d("IAP", "Create object,mActivity="+mActivity);
    }
    
    /**
     * Hands the given instance to HelpGPB through its static setter.
     */
    public void setInstanceGameIAPtoHelpGPB(GameIAP nObject)
    {
        HelpGPB.setInstanceGameIAPtoHelpGPB(nObject );
    }
    
    public static void exit() {
    	
    }
    
    public static void FromNative_Consume(int itemIndex){
        if (debugLog) Log.d(TAG, "FromNative_Consume entry point");
        // Indexes past the end of the SKU list are logged and ignored, and nothing is consumed
        // while the helper is not ready.
        if (itemIndex>=s_allSkus.length)
        {
            if (debugLog) Log.d(TAG,"FromNativeConsume() item out of range: "+itemIndex);
            return;
        }
        if (!g_p_b.isReady())
        {
            if (debugLog) Log.d(TAG,"FromNative_Consume not connected, do nothing ");
            return;
        }
        if (!g_p_b.consumeAsyncPurchase(itemIndex)) {
            Log.d(TAG,"Unable to consume item");
        }
    }
    
    public static void FromNative_Exit() {
        if (debugLog) Log.d(TAG, "FromNative_Exit");
        GameIAP.exit();
    }
    
    public static int FromNative_GetLastPurchaseItem() {
        if (g_p_b != null)
            return g_p_b.getLastSuccessfulPurchaseIndex();
        return -1;
    }
    
    /**
     * Returns the fixed text IAP_ERROR_NULL_INVENTORY before init, and an empty string if the
     * helper throws.
     */
    public static String FromNative_GetPrice(int itemIndex){
        if(g_p_b==null)
        {
            if (debugLog) Log.d(TAG,"FromNativeGetPrice() null inventory");
            return "IAP_ERROR_NULL_INVENTORY";
        }
        String price = "";
        
        try {
            price = g_p_b.getPriceOfSku(itemIndex);
        } catch (Exception e) {
            Log.d(TAG,"was exeption in FromNative_GetPrice()-'" +e.toString() +"'");
            price = "";
        }
        
        if(debugLog) Log.d(TAG, "The item-'" + Integer.toString(itemIndex) + "' has price-'" + price+"'" );
        
        return price;
    }
    
    public static void FromNative_Init(){
        if (debugLog) Log.d(TAG, "FromNative_Init");
        init();
        return;
    }
    
    public static boolean FromNative_IsConnected() {
        if (g_p_b != null)
        {
            return g_p_b.isReady();
        }
        return false;
    }
    
    public static boolean FromNative_IsItemPurchased(int index) {
        return g_p_b.isItemPurchasedAndValidated(index);
    }
    
    /**
     * When the helper flags a completed purchase, this restarts the purchased-products query and
     * returns true, so native code knows to check ownership again.
     */
    public static boolean FromNative_NeedToCheckPurchase() {
        
        if (g_p_b != null) {
            if (g_p_b.getFlagActualPurchase()) {
                if (debugLog) Log.d(TAG,"flag actual purchase is TRUE");
                g_p_b.startAsyncGetPurchasedProducts();
                return true;
            }
            return false;
        }
        return false;
    }
    
    /**
     * The wait-screen flag is set only when the helper reports that the flow started;
     * setWaitScreen itself only logs.
     */
    public static void FromNative_Purchase(int itemIndex) {
        if (g_p_b.startAsyncPurchaseFlow(itemIndex))
        {
            setWaitScreen(true);
            if(debugLog) Log.d(TAG,"Launching purchase flow for SKU:"+g_p_b.getSkuStringFromIndex(itemIndex));
        }
        
    }
    
    public static boolean FromNative_hasConnectionQueryCompleted()
    {
        return isInventoryQueryDone();
    }
    
    static boolean isInventoryQueryDone()
    {
        if (GameIAP.inventoryQueryState == FnInventoryQueryState.FNINVENTORYQUERYSTATE_COMPLETEFAILED ||
            GameIAP.inventoryQueryState == FnInventoryQueryState.FNINVENTORYQUERYSTATE_COMPLETESUCCESS)
        {
            return true;
        }
        return false;
    }
    
    public static void init() {
        setQueryState(FnInventoryQueryState.FNINVENTORYQUERYSTATE_IDLE);
        if(debugLog) Log.d(TAG,"Setup, mActivity = "+mActivity);
        if (debugLog) Log.d(TAG, "***********************************************************");
        if (debugLog) Log.d(TAG, "*                                                         *");
        if (debugLog) Log.d(TAG, "* TTF IAP init()                                          *");
        if (debugLog) Log.d(TAG, "*                                                         *");
        if (debugLog) Log.d(TAG, "***********************************************************");
        //Create instance billing client
        if(debugLog) Log.d(TAG,"Creating billingClient");
        // A later init reuses the helper after clearAll instead of building a new one, so it keeps
        // the SKU list passed when it was first created.
        if (g_p_b == null)
        {
            g_p_b = new HelpGPB(s_allSkus);
        } else
        {
            g_p_b.clearAll();
        }
        
        if(debugLog) Log.d(TAG,"HelpGPB helper created");
        
        if (debugLog) Log.d(TAG, "Start asynchronous setup");
        // connect receives whatever setActivity stored; the two queries start right after it and
        // complete asynchronously.
        g_p_b.connect(mActivity);
        g_p_b.startAsyncGetAvailableProductsToBuy();
        g_p_b.startAsyncGetPurchasedProducts();
        
        if (debugLog) Log.d(TAG, "Setup successful. Querying inventory.");
        
    }
    
    public static void setActivity(Activity nActivity) {
        mActivity = nActivity;
        if(debugLog) Log.d(TAG,"setActivity = "+mActivity);
    }
    
    public static void setQueryState(FnInventoryQueryState nState){
        // Writes happen under the class lock, while isInventoryQueryDone reads the field without
        // taking it.
        synchronized (GameIAP.class) {
            Log.d(TAG,"New Inventory Query State set = "+nState);
            inventoryQueryState = nState;
        }
        
    }
    
    static void setWaitScreen(boolean nFlag) {
        if(debugLog) Log.d(TAG,"Set waitscreen:"+nFlag);
    }
    
    public static void updateUi() {
    }
}
