/*
 * Stand-in for the Play licensing library's ServerManagedPolicy (no registry serves it). The stand-in
 * server never grants a licence, so no licence is valid at any time: the validity timestamp stays 0.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }

    public long getValidityTimestamp() {
        return 0;
    }
}
