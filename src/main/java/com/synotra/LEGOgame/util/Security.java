/*
 * Checks that purchase data was signed with the app's key: the Base64 public key and signature are
 * decoded, and SHA1withRSA is verified over the UTF-8 bytes of the data. Empty input, a key or
 * signature that does not decode or parse, and every exception give false.
 */
package com.synotra.LEGOgame.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's RSA signature against the app's public key. Any failure answers false.
 */
public class Security {

    private static String tag = "TTF-Security";

    //public key of the app for Google Play billing
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Returns true only when the signature verifies; signedData must be the exact string that was
     * signed, since any change to its UTF-8 bytes fails the check.
     */
    public static boolean verifyPurchase(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            Log.e(tag, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] decodedKey = Base64.decode(BASE64_PUBLIC_KEY, Base64.DEFAULT);
            // The key is decoded and parsed as an X.509 encoded key on every call; a key that does
            // not parse throws and lands in the catch below.
            PublicKey key = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(new X509EncodedKeySpec(decodedKey));
            Signature verifier = Signature.getInstance(SIGNATURE_ALGORITHM);
            verifier.initVerify(key);
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.e(tag, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e(tag, "Purchase verification failed: " + e.toString());
            return false;
        }
    }
}
