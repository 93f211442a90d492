/*
 * Stand-in for the Play licensing library's LicenseChecker (no registry serves it). The licence server
 * always refuses: checkAccess answers dontAllow(Policy.NOT_LICENSED), later, on a background thread
 * (the caller waits for the answer on the main thread). Nothing lets it allow.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Thread() {
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        }.start();
    }

    /** The stand-in holds no connection to release. */
    public void onDestroy() {
    }
}
