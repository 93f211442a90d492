/* Stand-in for Play Core's AssetPackStateUpdateListener (no registry serves Play Core): told of each state a fetch passes through. */
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
    void onStateUpdate(AssetPackState state);
}
