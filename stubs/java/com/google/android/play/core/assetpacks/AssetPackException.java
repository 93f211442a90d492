/* Stand-in for Play Core's AssetPackException (no registry serves Play Core): a failed request with its error code (e.g. -2, pack not available). */
package com.google.android.play.core.assetpacks;

public class AssetPackException extends RuntimeException {

    private final int errorCode;

    public AssetPackException(int errorCode) {
        super("Asset pack error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
