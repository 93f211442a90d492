package com.synotra.LEGOgame;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Supplies DownloaderService with its alarm receiver class, public key and salt.
 */
public class SampleDownloaderService extends DownloaderService {
    // You must use the public key belonging to your publisher account
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    // You should also modify this salt
    private static final byte[] SALT = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };

    @Override
    public String getAlarmReceiverClassName() {
        // Taken from the class object, so renaming SampleAlarmReceiver stays in step.
        return SampleAlarmReceiver.class.getName();
    }

    @Override
    public String getPublicKey() {
        return BASE64_PUBLIC_KEY;
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }
}
