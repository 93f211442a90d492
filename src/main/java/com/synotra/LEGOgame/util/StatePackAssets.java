/*
 * Decides whether every Play Asset Delivery pack named at construction is installed and complete,
 * and records a yes as a marker file in the app's internal files directory. Later launches can
 * test that file with readFromDataInfoAboutAllAssetsWasInstalled instead of querying pack states.
 * removeAllAndAssetFileAboutAllAssetsWasInstalled deletes the marker and can also remove installed
 * packs. The static file field is set only by those two static methods, so one of them must run
 * before getPackStates can create the marker.
 */
package com.synotra.LEGOgame.util;

import android.app.Activity;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.Task;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class StatePackAssets {

    private static String TAG = "StatePackAssets";
    private Activity actv = null;
    private List<String> packs_for_download = new ArrayList<>();
    private boolean all_assets_installed = false;
    private static File file;
    private static String file_name = "all_assets_installed";

    public StatePackAssets(Activity actv, String packages[])
    {
        this.actv = actv;
        // Arrays.asList gives a fixed-size list backed by the caller's array.
        packs_for_download = Arrays.asList(packages);
    }

    /**
     * True only if the pack location map is non-empty and holds a key for every requested pack.
     * For example, requesting {a, b} with locations {a} gives false.
     */
    private boolean isHasAllAssets()
    {
        AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(actv.getApplicationContext());
        Map<String, AssetPackLocation> locations = assetPackManager.getPackLocations();
        if (locations.isEmpty())
            return false;

        boolean result = true;
        for (String pack: packs_for_download) {
            if (!locations.containsKey(pack))
                result=false;
        }

        return result;
    }

    public static boolean readFromDataInfoAboutAllAssetsWasInstalled(Activity context)
    {
        file = new File(context.getApplicationContext().getFilesDir(), file_name);

        if (file.exists())
            return true;
        else
            return false;

    }

    /**
     * Returns true when the marker was absent or was deleted. Packs are removed only in that case,
     * and removal covers every pack with a location.
     */
    public static boolean removeAllAndAssetFileAboutAllAssetsWasInstalled(Activity context, boolean removePacks)
    {
        boolean result = false;
        if (readFromDataInfoAboutAllAssetsWasInstalled(context)) {
            file = new File(context.getApplicationContext().getFilesDir(), file_name);
            result = file.delete();
        }else// if the marker file is absent
            result = true;

        if ((removePacks)&&(result)){
            AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(context.getApplicationContext());
            Map<String, AssetPackLocation> locations = assetPackManager.getPackLocations();
            if (!locations.isEmpty()) {
                Set<String> keySet = locations.keySet();
                for (String k : keySet) {
                    // Removes every located pack, not only those in packs_for_download.
                    assetPackManager.removePack(k);
                }
            }
        }

        return result;
    }

    /**
     * Needs a completed task: if getResult throws, or any requested pack is missing or not
     * COMPLETED, the flag becomes false. When isHasAllAssets fails, the earlier flag value is
     * returned unchanged.
     */
    public boolean getPackStates(Task<AssetPackStates> task)
    {
        if (isHasAllAssets()) {

            Map<String, AssetPackState> packStates = null;
            try {
                packStates = task.getResult().packStates();
                if (packStates == null) {
                    all_assets_installed = false;
                    return  all_assets_installed;
                }

                boolean isDownload = true;
                for (String pack:packs_for_download){
                    AssetPackState assetPackState = packStates.get(pack);
                    boolean hasInMap = packStates.containsKey(pack);
                    int stat = assetPackState.status();
                    isDownload &= hasInMap & (stat == AssetPackStatus.COMPLETED);
                    if (!isDownload) {
                        all_assets_installed = false;
                        return all_assets_installed;
                    }
                }

            } catch (Exception e) {
                all_assets_installed = false;
                return all_assets_installed;
            }

            // Writes the marker only after every pack passed the loop; on IOException the flag
            // keeps its previous value.
            try {
                file.createNewFile();
                all_assets_installed = true;
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        return all_assets_installed;
    }
}
