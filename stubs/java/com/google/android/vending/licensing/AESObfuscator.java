/*
 * Stand-in for the Play licensing library's AESObfuscator (no registry serves it). It would obfuscate
 * the stored licence answer; the stand-in server never grants a licence, so there is nothing to store.
 */
package com.google.android.vending.licensing;

public class AESObfuscator {
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
