/*
 * Stand-in for Play Core's AppUpdateManager, which no registry serves; the Play Store is not rebuilt.
 * An update is offered only when the system property "playstore.updateVersionCode" names a version
 * code newer than the app's. The stand-in's user takes the flexible update flow, which then
 * "downloads" in a few steps on the main thread (DOWNLOADING with bytes, then DOWNLOADED);
 * completeUpdate gives INSTALLED. Tasks and listeners answer later on the main thread.
 */
package com.google.android.play.core.appupdate;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.os.Handler;
import android.os.Looper;

import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AppUpdateManager {

    private static final long UPDATE_BYTES = 4L * 1024 * 1024;
    private static final int STEPS = 4;
    private static final long STEP_MILLIS = 100;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<InstallStateUpdatedListener> listeners = new ArrayList<>();
    private int installStatus = InstallStatus.UNKNOWN;
    private long bytesDownloaded = 0;

    AppUpdateManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<AppUpdateInfo> getAppUpdateInfo() {
        return Task.answerLater(new Callable<AppUpdateInfo>() {
            @Override
            public AppUpdateInfo call() throws Exception {
                long offered = Long.parseLong(System.getProperty("playstore.updateVersionCode", "-1"));
                long installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                boolean available = offered > installed && installStatus != InstallStatus.INSTALLED;
                return new AppUpdateInfo(available ? UpdateAvailability.UPDATE_AVAILABLE : UpdateAvailability.UPDATE_NOT_AVAILABLE, installStatus);
            }
        });
    }

    /** The stand-in's user accepts at once: the download starts after this returns. */
    public boolean startUpdateFlowForResult(AppUpdateInfo appUpdateInfo, int appUpdateType, Activity activity, int requestCode)
            throws IntentSender.SendIntentException {
        if (!appUpdateInfo.isUpdateTypeAllowed(appUpdateType)) {
            return false;
        }
        // No screen is shown and activity and requestCode are ignored, so onActivityResult never
        // receives a result, unlike Play Core, which launches the update flow for a result.
        downloadStep(0);
        return true;
    }

    private void downloadStep(final int step) {
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bytesDownloaded = UPDATE_BYTES * step / STEPS;
                report(InstallStatus.DOWNLOADING);
                if (step < STEPS) {
                    downloadStep(step + 1);
                } else {
                    report(InstallStatus.DOWNLOADED);
                }
            }
        }, step == 0 ? 0 : STEP_MILLIS);
    }

    public Task<Void> completeUpdate() {
        return Task.answerLater(new Callable<Void>() {
            @Override
            public Void call() {
                if (installStatus != InstallStatus.DOWNLOADED) {
                    throw new IllegalStateException("No downloaded update to install");
                }
                // Only reports INSTALLED; Play Core instead installs the downloaded update and
                // restarts the app.
                report(InstallStatus.INSTALLED);
                return null;
            }
        });
    }

    public void registerListener(InstallStateUpdatedListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(InstallStateUpdatedListener listener) {
        listeners.remove(listener);
    }

    private void report(final int status) {
        installStatus = status;
        final long bytes = bytesDownloaded;
        InstallState state = new InstallState() {
            @Override
            public int installStatus() {
                return status;
            }

            @Override
            public long bytesDownloaded() {
                return bytes;
            }

            @Override
            public long totalBytesToDownload() {
                return UPDATE_BYTES;
            }
        };
        for (InstallStateUpdatedListener listener : new ArrayList<>(listeners)) {
            listener.onStateUpdate(state);
        }
    }
}
