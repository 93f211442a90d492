/* Stand-in for Play Core's AssetPackLocation (no registry serves Play Core): where an installed pack's assets lie. */
package com.google.android.play.core.assetpacks;

public class AssetPackLocation {

    private final String assetsPath;

    AssetPackLocation(String assetsPath) {
        this.assetsPath = assetsPath;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
