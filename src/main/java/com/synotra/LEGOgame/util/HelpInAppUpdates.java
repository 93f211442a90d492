/*
 * Checks Google Play for an update that may be taken flexibly, then either starts the game at once
 * or runs the flexible download while reporting its progress to a FlexibleUpdateDownloadListener.
 * startListener queries Play, and the install-state listener drives the download from there. A
 * failed query or the lack of a flexible update calls startGame directly, before anything is
 * shown; the other ends go through endUpdate, which hides the UI and then calls startGame. The
 * flags downloadShown and gameStarted are shared by these callbacks and reset on each
 * startListener. A listener must be added before the first install state arrives, and
 * startListener must run before the activity given to registerObserverForLifeCycleEvent resumes.
 */
package com.synotra.LEGOgame.util;

import android.app.Activity;
import android.app.Application;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.Task;
import com.wb.goog.legoswtfa.GameActivity;

/**
 * Singleton that checks Google Play for a flexible in-app update before the game starts. Every
 * answer arrives later on the main thread, so the listener may be added after startListener.
 */
public class HelpInAppUpdates {

    private static final String TAG = "HelpInAppUpdates";

    /**
     * Tags the update flow's activity result so that workWithInAppUpdatesFromOnActivityResult can
     * recognise it; any other request code is left to the caller.
     */
    private static final int REQUEST_CODE_FLEXIBLE_UPDATE = 17301;

    /**
     * The UI gets setVisible(true) and setTextProgress once when the download begins,
     * onDownloadProgress on each DOWNLOADING state, and then setVisible(false) and finished when
     * the flow ends through endUpdate.
     */
    public interface FlexibleUpdateDownloadListener {
        void finished();
        void onDownloadProgress(long bytesDownloaded, long totalBytesToDownload);
        void setTextProgress(CharSequence textProgress);
        void setVisible(boolean visible);
    }

    /**
     * Created by the first getInstance and kept for the process, so its flags outlive one activity
     * until startListener resets them.
     */
    private static HelpInAppUpdates instance = null;

    private Activity activity = null;
    private GameActivity gameActivity = null;
    private AppUpdateManager appUpdateManager = null;
    private FlexibleUpdateDownloadListener listener = null;
    /**
     * Set on the first DOWNLOADING state, so the progress UI is made visible and labelled once
     * rather than on every report.
     */
    private boolean downloadShown = false;
    /**
     * Guards startGame so the game starts at most once per startListener, even when more than one
     * end path runs.
     */
    private boolean gameStarted = false;

    /**
     * Registered just before the flow starts, and unregistered in endUpdate, on destroy, or when a
     * decline finishes the app. Statuses not named in the switch change nothing.
     */
    private final InstallStateUpdatedListener installStateUpdatedListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            switch (state.installStatus()) {
                // Example: a first state of 0 of 307200 bytes shows the UI and reports 0 and
                // 307200; later states only report progress.
                case InstallStatus.DOWNLOADING:
                    if (!downloadShown) {
                        downloadShown = true;
                        listener.setVisible(true);
                        listener.setTextProgress("Update progress");
                    }
                    listener.onDownloadProgress(state.bytesDownloaded(), state.totalBytesToDownload());
                    break;
                case InstallStatus.DOWNLOADED:
                    Log.i(TAG, "Update downloaded, completing it");
                    // Asks Play to install the finished download.
                    appUpdateManager.completeUpdate();
                    break;
                case InstallStatus.INSTALLED:
                case InstallStatus.FAILED:
                case InstallStatus.CANCELED:
                    Log.i(TAG, "Update flow ended with install status " + state.installStatus());
                    endUpdate();
                    break;
            }
        }
    };

    private HelpInAppUpdates() {
    }

    /**
     * Each call rebinds the activity, so registerObserverForLifeCycleEvent observes whichever
     * activity asked last; synchronized keeps two threads from creating two instances.
     */
    public static synchronized HelpInAppUpdates getInstance(Activity activity) {
        if (instance == null) {
            instance = new HelpInAppUpdates();
        }
        instance.activity = activity;
        return instance;
    }

    /**
     * In-app updates need Android 5.0 (API 21).
     */
    public static boolean isTheMinOsRequirementMet() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public void addFlexibleUpdateDownloadListener(FlexibleUpdateDownloadListener listener) {
        this.listener = listener;
    }

    /**
     * Asks Play for an update. With none that may be taken flexibly the game starts; otherwise the
     * flexible flow starts and the install listener reports its progress.
     */
    public void startListener(final GameActivity gameActivity) {
        this.gameActivity = gameActivity;
        gameStarted = false;
        downloadShown = false;
        // A new manager on each start; the lifecycle observer and every listener removal use this
        // same field.
        appUpdateManager = AppUpdateManagerFactory.create(gameActivity);
        appUpdateManager.getAppUpdateInfo().addOnCompleteListener(new OnCompleteListener<AppUpdateInfo>() {
            @Override
            public void onComplete(Task<AppUpdateInfo> task) {
                // A failed query starts the game directly: no listener was registered and no UI
                // shown, so there is nothing for endUpdate to undo.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "Update check failed: " + task.getException());
                    startGame();
                    return;
                }
                AppUpdateInfo info = task.getResult();
                // Both a missing update and one for which the flexible type is not allowed lead
                // here, so only a flexible update keeps the game waiting.
                if (info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                        || !info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    Log.i(TAG, "No flexible update available");
                    startGame();
                    return;
                }
                // Registered before the flow starts so that no early install state is missed.
                appUpdateManager.registerListener(installStateUpdatedListener);
                try {
                    // True means the flow started; its answer then comes through onActivityResult
                    // and the install states, so the game keeps waiting. False or an exception
                    // falls through to endUpdate, which starts the game.
                    if (appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, gameActivity, REQUEST_CODE_FLEXIBLE_UPDATE)) {
                        return;
                    }
                    Log.w(TAG, "Update flow did not start");
                } catch (IntentSender.SendIntentException e) {
                    Log.e(TAG, "Update flow did not start", e);
                }
                endUpdate();
            }
        });
    }

    /**
     * On resume a downloaded update is completed; on destroy the install listener and these
     * callbacks are dropped.
     */
    public void registerObserverForLifeCycleEvent() {
        // Captured so the callbacks react only to this activity, even if getInstance later binds
        // another.
        final Activity observed = activity;
        observed.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                if (a != observed) {
                    return;
                }
                // A download that finished while the app was in the background is installed once
                // the user returns.
                appUpdateManager.getAppUpdateInfo().addOnSuccessListener(new OnSuccessListener<AppUpdateInfo>() {
                    @Override
                    public void onSuccess(AppUpdateInfo info) {
                        if (info.installStatus() == InstallStatus.DOWNLOADED) {
                            appUpdateManager.completeUpdate();
                        }
                    }
                });
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                if (a != observed) {
                    return;
                }
                // Both the install listener and this callbacks object are removed, so the
                // application no longer reaches the destroyed activity.
                appUpdateManager.unregisterListener(installStateUpdatedListener);
                observed.getApplication().unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityPaused(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        });
    }

    /**
     * True only for the update flow's request code. A declined or failed flow ends the update UI
     * and starts the game, or finishes the activity when declineEndsApp says so.
     */
    public boolean workWithInAppUpdatesFromOnActivityResult(int requestCode, int resultCode, boolean declineEndsApp, Activity activity) {
        // Any other request code returns false so the caller handles it itself.
        if (requestCode != REQUEST_CODE_FLEXIBLE_UPDATE) {
            return false;
        }
        // RESULT_OK needs no action here: the download goes on and the install listener reports
        // it.
        if (resultCode != Activity.RESULT_OK) {
            Log.i(TAG, "Update flow declined or failed, result " + resultCode);
            // Finishing skips endUpdate, so neither the UI calls nor startGame run for an app that
            // is closing.
            if (declineEndsApp) {
                appUpdateManager.unregisterListener(installStateUpdatedListener);
                activity.finish();
            } else {
                endUpdate();
            }
        }
        return true;
    }

    /**
     * The listener is removed first and startGame runs last, after the UI has been hidden and told
     * the flow is finished.
     */
    private void endUpdate() {
        appUpdateManager.unregisterListener(installStateUpdatedListener);
        listener.setVisible(false);
        listener.finished();
        startGame();
    }

    private void startGame() {
        // Example: a query answer that arrives after the user has left finds the activity
        // finishing and starts nothing.
        if (gameStarted || gameActivity.isFinishing() || gameActivity.isDestroyed()) {
            return;
        }
        gameStarted = true;
        gameActivity.startGame();
    }
}
