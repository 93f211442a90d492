/*
 * Stand-in for Play services' GooglePlayServicesUtil, which no registry serves: Play services are
 * reported as available; an error code gets a plain dialog naming it.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    // Status codes of the library's API.
    private static final int SERVICE_MISSING = 1;
    private static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    private static final int SERVICE_DISABLED = 3;
    private static final int SERVICE_INVALID = 9;

    /**
     * Always answers SUCCESS, unlike the library, which checks the Play services installed on the
     * device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == SERVICE_MISSING || errorCode == SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == SERVICE_DISABLED || errorCode == SERVICE_INVALID;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        String title;
        String message;
        switch (errorCode) {
            case SERVICE_MISSING:
                title = "Google Play services missing";
                message = "This game needs Google Play services, which are not installed on this device.";
                break;
            case SERVICE_VERSION_UPDATE_REQUIRED:
                title = "Update Google Play services";
                message = "This game needs a newer version of Google Play services.";
                break;
            case SERVICE_DISABLED:
                title = "Enable Google Play services";
                message = "This game needs Google Play services, which are disabled on this device.";
                break;
            case SERVICE_INVALID:
                title = "Google Play services invalid";
                message = "The Google Play services on this device are not genuine. Reinstall them.";
                break;
            default:
                title = "Google Play services error";
                message = "Google Play services reported error " + errorCode + ".";
        }
        // The dialog has only an OK button that closes it, and requestCode is ignored, while the
        // library's dialog offers to fix the problem and reports back with that code.
        return new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
