/* Stand-in for Play Core's AssetPackManagerFactory (no registry serves Play Core): one manager per application. */
package com.google.android.play.core.assetpacks;

import android.content.Context;

public class AssetPackManagerFactory {

    private static Context application = null;
    private static AssetPackManager manager = null;

    public static synchronized AssetPackManager getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (manager == null || application != app) {
            application = app;
            manager = new AssetPackManager(app);
        }
        return manager;
    }
}
