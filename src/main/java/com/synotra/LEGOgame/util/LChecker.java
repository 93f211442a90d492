package com.synotra.LEGOgame.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class LChecker {

    private static String tag = "LChecker";

    //salt for encryption of license responce
    private static final byte[] SALT = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19 };

    //public key of the app for Google Play licensing
    private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";

    public enum ResultFromLChecker
    {
        UnknownState(-3), ApplicationError(-2), NetworkError(-1), DontAllow(0), Allow(1);

        private final int levelCode;

        ResultFromLChecker(int levelCode)
        {
            this.levelCode =levelCode;
        }
        /**
         * Matches x against each constant's declaration position, not levelCode, so 0 gives
         * UnknownState, 4 gives Allow, and any value outside 0 to 4 gives null.
         */
        public static ResultFromLChecker fromInt(int x) {
            for (ResultFromLChecker e : values()) {
                if (e.ordinal() == x) {
                    return e;
                }
            }
            return null;
        }

        /**
         * Only Allow maps to true; UnknownState, both error states and DontAllow all give false.
         */
        public boolean toBoolean()
        {
            return  this == Allow? true: false;
        }
    }

    public interface Callback {
        void call();
    }




    /**
     * Created lazily by getInstance, which is synchronized so two threads calling it first cannot
     * build two instances.
     */
    private static LChecker instance = null;
    private Activity activity = null;
    private Object mutex = null;
    /**
     * Stays UnknownState until one of the licence callbacks writes it under mutex. Nothing shown
     * resets it, so after the first answer every later wait returns that answer at once.
     */
    private ResultFromLChecker resultWork = ResultFromLChecker.UnknownState;
    private ServerManagedPolicy serverManagePolicy = null;
    private LicenseChecker checker = null;
    private AESObfuscator obfuscator = null;
    private Handler handler = null;

    private LChecker() {
        mutex = new Object();
        // Bound to the main looper so work posted through displayDialog runs on the UI thread
        // whichever thread calls it.
        handler = new Handler(Looper.getMainLooper());
    }

    public synchronized static LChecker getInstance()
    {
        if (instance == null)
            instance = new LChecker();
        return  instance;
    }

    public void setActivity(Activity actv)
    {
        activity = actv;

        String deviceId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);

        obfuscator = new AESObfuscator(SALT,activity.getPackageName(),deviceId);

        serverManagePolicy = new ServerManagedPolicy(activity.getApplicationContext(), obfuscator);

        // Replaces any previous checker without destroying it; the policy and checker use the
        // application context, while dialogs and finish() use the activity itself.
        checker = new LicenseChecker(
                activity.getApplicationContext(),
                serverManagePolicy,
                BASE64_PUBLIC_KEY);
    }

    public  ServerManagedPolicy getServerManagedPolicy()
    {
        return  serverManagePolicy;
    }

    /**
     * Safe to call before setActivity because of the null check; lets the checker release its
     * connection when the activity ends.
     */
    public void onDestroy()
    {
        if (checker != null)
            checker.onDestroy();
    }

    /**
     * The callback usually builds and shows createDialog(), which must happen on the UI thread,
     * while the licence answer arrives on a background thread.
     */
    public void displayDialog(final LChecker.Callback callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.call();
            }
        });
    }

    public AlertDialog createDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);

        // Opens the app's store page with ACTION_VIEW and then closes the activity, so the
        // unlicensed screen is not left behind.
        dialog.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://market.android.com/details?id=" + activity.getPackageName()));
                activity.startActivity(intent);
                activity.finish();
            }
        });
        dialog.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        });

        dialog.setTitle("Error")
        .setMessage("App is not licensed");
        // Prevents dismissal by Back or an outside tap, so the user must pick Buy or Exit.
        dialog.setCancelable(false);
        AlertDialog alertDialog = dialog.create();

        return alertDialog;
    }

    public void doCheck() {

        // checkAccess is started off the calling thread, and the result comes back later through
        // callbacks; setActivity must already have set checker.
        new Thread() {
            public void run() {
                checker.checkAccess(callbacks);
            }
        }.start();
    }

    private LicenseCheckerCallback callbacks = new LicenseCheckerCallback() {
        public void allow(int policyReason) {
            // Returning here leaves resultWork at UnknownState, so a waiting caller runs out its
            // attempts and gets UnknownState.
            if (activity.isFinishing()) {
                // Ignore the result if Activity is finishing.
                return;
            }

            synchronized (mutex) {
                // Should allow user access.
                resultWork = ResultFromLChecker.Allow;
                mutex.notify();
            }
        }

        public void dontAllow(int policyReason) {

            if (activity.isFinishing()) {
                // Ignore the result if Activity is finishing.
                return;
            }

            //retry means the server could not be reached
            if (policyReason == Policy.RETRY)
            {
                synchronized (mutex) {
                    resultWork = ResultFromLChecker.NetworkError;
                    mutex.notify();
                }
            }else {
                synchronized (mutex) {
                    resultWork = ResultFromLChecker.DontAllow;
                    mutex.notify();
                }
            }
        }

        public void applicationError(int errorCode) {

            if (activity.isFinishing()) {
                // Ignore the result if Activity is finishing.
                return;
            }
            synchronized (mutex) {
                resultWork = ResultFromLChecker.ApplicationError;
                mutex.notify();
            }
        }
    };

    /**
     * Blocks for at most about 3 × 1000 ms. For example, if no callback comes, the result is
     * UnknownState and the method returns false; the policy's validity timestamp is only logged.
     */
    public boolean verifyResult() {
        ResultFromLChecker result = waitResult(3, 1000);
        Boolean bool_result = new Boolean(result.toBoolean());
        Long time_stamp = new Long(getInstance().getServerManagedPolicy().getValidityTimestamp());
        Log.d(tag, "result of working: bool result{"+bool_result.toString()+"}" +
                " time stamp{"+time_stamp.toString()+"} enum result {" + result.toString()+"}");
        return bool_result;
    }

    public ResultFromLChecker waitResult(int max_count_attempts, int timeout_msec)
    {
        ResultFromLChecker internalResult;
        synchronized (mutex) {
            int count = 0;
            // Each pass waits once and counts one attempt whether it ends by notify, timeout,
            // interrupt or spurious wakeup. With 3 attempts and no answer, the loop ends after
            // three waits. If a result is already set, no wait happens.
            while (count < max_count_attempts && resultWork == ResultFromLChecker.UnknownState) {
                try {
                    mutex.wait(timeout_msec);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                count++;
            }

            internalResult = resultWork;
        }

        return internalResult;
    }

}
