/*
 * Downloads a list of Play asset packs one at a time and reports progress to a client through
 * IStateDownload. startDownload stores the list and client, then serviceStart queries the pack
 * states on a background thread. The completion listener totals the bytes, drops packs that are
 * already complete and fetches the head of the list. After that, onStateUpdate drives progress,
 * speed averaging and the move to the next pack, while a watchdog timer refetches when overall
 * progress stalls. A wake lock and the keep-screen-on flag are held while fetching and released
 * when the list empties or downloading stops.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.google.android.play.core.assetpacks.AssetPackException;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.google.android.play.core.assetpacks.model.AssetPackStatus;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.OnFailureListener;
import com.google.android.play.core.tasks.OnSuccessListener;
import com.google.android.play.core.tasks.RuntimeExecutionException;
import com.google.android.play.core.tasks.Task;
import com.wb.goog.legoswtfa.BuildConfig;
import com.synotra.LEGOgame.util.LChecker;
import com.synotra.LEGOgame.util.StatePackAssets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jetbrains.annotations.NotNull;

/**
 * Registers itself as the asset pack state listener, so every onStateUpdate call reaches this one
 * instance. startDownload must run before the other instance methods, since it sets the activity,
 * the manager and the pack list they all use.
 */
public class DownloaderPAD implements AssetPackStateUpdateListener
{
    private static String TAG = "!DownloaderAssets!";

    /**
     * Client callbacks. They are called from the state-query completion listener, from
     * onStateUpdate and, through workForFinish, from the watchdog timer thread.
     */
    public interface IStateDownload
    {
        /**
         * avg_speed is in bytes per millisecond and time_left in milliseconds. The first call
         * after a state query passes 0 and -1, since no speed has been measured yet.
         */
        void updateDownloadProgress(long current, long goal, long avg_speed, long time_left);
        /**
         * Called when the state query finds every pack present, when the last pack in the list
         * completes, or when the watchdog stops after repeated stalls.
         */
        void finished();
        /**
         * Receives the number of completed packs and the number of packs in the queried state map.
         */
        void updateTextAboutState(int current, int total);
        /**
         * Called with true only when the state query finds packs that still need downloading.
         */
        void setVisible(boolean is_visible);
        void updateState(int state);
    }

    private Activity mActivity;

    private IStateDownload mClient;

    /**
     * Bytes of packs already finished or transferring. It is the base added to the current pack's
     * bytes when the overall percent is computed.
     */
    private long mTotalDownloaded = 0;
    private long mTotalDownloadedInCurrentPack = 0;
    /**
     * Sum of totalBytesToDownload over every pack returned by the state query.
     */
    private long mTotalNeedDownload = 0;
    private long mTotalNeedDownloadInCurrentPack = 0;
    /**
     * Byte count and wall-clock time of the previous speed sample. calculateAvgSpeedAndTimeLeft
     * measures each new sample against them.
     */
    private long mCurrentByte = 0;
    private long mCurrentTime = 0;

    /**
     * Running averages in bytes per millisecond and milliseconds. Zero means no sample has been
     * averaged yet.
     */
    private long mAvgSpeed = 0;
    private long mAvgTimeLeft = 0;
    private int current_cnt_of_pack = 0;
    private int total_cnt_of_pack = 0;

    /**
     * Packs still to fetch. Only the head is fetched at a time, and each pack is removed when it
     * completes, which advances the head.
     */
    private List<String> mPacksForDownload;
    /**
     * The Try again button restarts the state query only when this task has completed.
     */
    Task<AssetPackStates> statesTask = null;
    private AssetPackManager mAssetPackManager;
    /**
     * Names of packs whose bytes were already added to mTotalDownloaded, so a later transfer
     * report does not add them a second time.
     */
    HashSet<String> transferringPacks = new HashSet<String>();
    private Map<String, AssetPackState> packStates = null;
    /**
     * Both flags are read and written under the instance lock. was_interrupted lets resumeDownload
     * refetch only once per interruption.
     */
    private boolean was_started = false;
    private boolean was_interrupted = false;

    /**
     * Percents written by onStateUpdate and sampled every ten seconds by the watchdog to detect a
     * stall.
     */
    private double global_percent = 0;
    private double current_asset_percent = 0;

    Task<AssetPackStates> fetchTask = null;

    /**
     * A non-null error dialog field blocks further error dialogs until Try again clears it.
     */
    private AlertDialog mAlertDialogTwoButton = null;
    private AlertDialog alert_dialog_lecense = null;

    /**
     * Null means no watchdog is scheduled, so registerListenerAndInstall creates at most one at a
     * time.
     */
    private Timer watch_dog_timer = null;
    private PowerManager.WakeLock wakeLock = null;

    /**
     * Set after the cellular confirmation is shown and never cleared, so the prompt appears at
     * most once per instance.
     */
    private boolean waitForWifiConfirmationShown = false;

    /**
     * Updates the speed and time-left averages from a new byte count. Example: the previous sample
     * was 0 bytes, and 5,000,000 bytes arrive 1000 ms later, which gives 5000 bytes/ms. With a
     * previous average of 3000 the new average is 4000. With 100,000,000 needed, 20,000,000
     * already counted and 5,000,000 current, 75,000,000 bytes remain, so the time left is 18,750
     * ms before being averaged with the previous value.
     */
    private void calculateAvgSpeedAndTimeLeft(long current_byte) {
        try {
            long _current_time = System.currentTimeMillis();
            long time_delta = _current_time - mCurrentTime;
            // Prevents division by zero when two samples arrive within the same millisecond.
            if (time_delta < 1) time_delta = 1;
            Log.d(TAG, String.format("Coming byte: %d. Delta time: %d ", current_byte, time_delta));
            long delta = current_byte - mCurrentByte;

            // Integer division, so fewer bytes than elapsed milliseconds gives 0. The clamp below
            // then raises the speed to 1, which also keeps the time-left division from dividing by
            // zero.
            long avg_speed = delta / time_delta;

            if (mAvgSpeed != 0) {
                  avg_speed = (mAvgSpeed + avg_speed) / 2; //Calculate average speed
            }

            mAvgSpeed = avg_speed;

            if (mAvgSpeed < 1)
                mAvgSpeed = 1; //KiloByte / sec

            long time_left = (mTotalNeedDownload - current_byte - mTotalDownloaded) / mAvgSpeed;

            if (mAvgTimeLeft != 0) {
                time_left = (mAvgTimeLeft + time_left) / 2; //Calculate avg time left
            }

            mAvgTimeLeft = time_left; //Set new time left!
            mCurrentTime = _current_time;
            mCurrentByte = current_byte;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Error calculation avenger speed and less time" + e.getMessage());
        }
    }

    /**
     * Converts bytes per millisecond to KiB per second. Example: 4000 becomes 4,000,000 / 1024 =
     * 3906.25.
     */
    public static double getKBytePerSecValue(long value)
    {
        return value * 1000 / 1024.0;
    }

    /**
     * Returns the assets directory of each named pack, in the same order as names. Every name must
     * already have a location, because assetsPath is called directly on the lookup result.
     */
    public static String[] getFullDirsAssetPackets(@NonNull String[] names, @NonNull Context context)
    {
        AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(context);
        String[] path = new String[names.length];

        for (int i = 0; i < names.length; ++i)
        {
            path[i] = assetPackManager.getPackLocation(names[i]).assetsPath();
        }

        return path;
    }

    /**
     * Reports whether every name appears in the installed pack locations. The result starts false
     * when no pack is installed, so it is false even for an empty names array. With at least one
     * location and an empty array it is true.
     */
    public static boolean isHasAllAssets(@NotNull String[] names, @NonNull Context context)
    {
        AssetPackManager assetPackManager = AssetPackManagerFactory.getInstance(context);
        Map<String, AssetPackLocation> locations = assetPackManager.getPackLocations();

        boolean is_has_all = false;

        if (!locations.isEmpty())
        {
            is_has_all = true; //In beginning it is true
        }

        Log.d(TAG, "File dir: " + context.getFilesDir());

        for (int i = 0; i < names.length; ++i)
        {
            // A single missing name makes the result false for good, because false AND anything
            // stays false.
            is_has_all &= locations.containsKey(names[i]);
            Log.d(TAG, "Absolute packet path " + names[i] + " is: " + assetPackManager.getPackLocation(names[i]));
        }

        return is_has_all;
    }

    /**
     * Turns an asset pack error code into the message shown in the error dialog. Code 0 gives an
     * empty string, and any code not listed gives the generic unknown-error text.
     */
    private String getStringFail(int error_code) {
        switch (error_code)
        {
            case 0:
                Log.d(TAG, "No error");
                return "";
            case -1:
                return "The requesting app is unavailable.";
            case -2:
                return "The requested asset pack is not available.";
            case -3:
                return "The request is invalid.";
            case -4:
                return "The requested download is not found.";
            case -5:
                return "The Asset Delivery API is not available.";
            case -6:
                return "Network error.";
            case -7:
                return "Download not permitted under the current device circumstances.";
            case -10:
                return "Asset pack download failed due to insufficient storage.";
            case -13:
                return "The app is not owned by any user on this device.";
            case -100:
                return "Unknown error downloading an asset pack.";
            default:
                return "Unknown error.";
        }
    }

    /**
     * Reads the interrupted flag under the instance lock, which is the same lock that the writers
     * take.
     */
    private boolean isInterrupted() {

        synchronized (this) {
            if (was_interrupted)
                return true;
            else
                return false;
        }
    }

    /**
     * Shows a non-cancelable error dialog with Exit and Try again buttons, but only when no dialog
     * is held in the field. For non-fatal errors Try again clears the field and restarts the state
     * query once the previous query has completed. For fatal errors Try again takes no action.
     * Exit kills the process.
     */
    private void showDialogTwoButton(final String error_string, final boolean is_fatal_error) {
        Log.e(TAG, error_string);

        if (mAlertDialogTwoButton == null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
            builder.setTitle("Error");
            builder.setMessage(error_string);
            builder.setCancelable(false);

            builder.setNegativeButton("Try again",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (!is_fatal_error) {
                                dialog.dismiss();
                                mAlertDialogTwoButton = null;
                                Log.d(TAG, "Task is complete = " + statesTask.isComplete());
                                if (statesTask.isComplete()) {
                                    serviceStart();
                                }

                            }
                        }
                    });

            builder.setPositiveButton("Exit",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            exitFromApp();
                        }
                    });

            mAlertDialogTwoButton = builder.create();
            mAlertDialogTwoButton.show();
        }
    }

    /**
     * Status 0 means no error. Any other status shows a fatal dialog unless one is already
     * showing.
     */
    private void processFail(int status) {
        if ( status != 0 && !isAlertDialogTwoButtonShowing(mAlertDialogTwoButton))
            showDialogTwoButton(getStringFail(status), true);
    }

    /**
     * Fetches only the first pack in the list; onStateUpdate fetches the next one when that pack
     * completes. An empty list does nothing, so no wake lock is taken. Unregistering before
     * registering keeps a single listener registration across repeated calls.
     */
    private void registerListenerAndInstall(List<String> pack_names) {
        if (!pack_names.isEmpty()) {

            keepScreenAndCpuOn(true);
            mAssetPackManager.unregisterListener(this);
            mAssetPackManager.registerListener(this);

            Log.d(TAG, "fetch now");

            // Failure codes -7 and -6 mark the download interrupted. Code -7 also stops the
            // watchdog and waits for an outside resumeDownload call, while code -6 refetches at
            // once.
            fetchTask = mAssetPackManager.fetch(Arrays.asList(new String[]{pack_names.get(0)}));
            fetchTask.addOnFailureListener(new OnFailureListener() {

                                               @Override
                                               public void onFailure(Exception e) {
                                                   Log.e(TAG, "Was error in fetch_task " + e.getMessage());

                                                   if (e instanceof AssetPackException) {
                                                       int code = ((AssetPackException) e).getErrorCode();

                                                       if (code == -7) { //Download not permitted under the current device circumstances

                                                           if (fetchTask.isComplete()) {
                                                               Log.d(TAG, "Started reinit()" + e.getMessage());
                                                               synchronized (DownloaderPAD.this) {
                                                                   was_interrupted = true; //Set interrupted mode
                                                                   if (watch_dog_timer != null)
                                                                       watch_dog_timer.cancel();
                                                                   watch_dog_timer = null;
                                                               }
                                                           }
                                                       } else if (code == -6) { //Network error
                                                           synchronized (DownloaderPAD.this) {
                                                               was_interrupted = true;
                                                           }
                                                           resumeDownload();
                                                       }
                                                       //Ignoring other errors!
                                                   } else {
                                                       Log.e(TAG, e.getMessage() + " This exception is not from AssetPackException !!!");
                                                   }
                                               }
                                           }
            );

            // Every ten seconds the watchdog compares global_percent with its value at the
            // previous tick. If nothing changed, it refetches through resumeDownload, up to five
            // ticks in a row, then finishes the session. Any increase resets the count. Example:
            // 42.0 on six consecutive ticks gives five refetches and then workForFinish.
            if (watch_dog_timer == null) {
                watch_dog_timer = new Timer();
                watch_dog_timer.schedule(new TimerTask() {

                    private static final int max_err_count = 5;
                    // The history starts from the percents at the moment the timer is created, so
                    // the first tick compares against those values.
                    private double history_global_percent = global_percent;
                    private double history_current_percent = current_asset_percent;

                    private int count_of_together_error = 0;

                    @Override
                    public void run() {
                        Log.d(TAG, String.format("Start watch_dog_timer on thread %d", Thread.currentThread().getId()));

                        if (global_percent - history_global_percent == 0) {
                            Log.e(TAG, "watch_dog_timer freezing error! Need restart fetch!");

                            if ( count_of_together_error < max_err_count ) {
                                synchronized (DownloaderPAD.this) {
                                    was_interrupted = true; //Set interrupted mode
                                }
                                resumeDownload();
                                ++count_of_together_error;
                            }
                            else //when we reach max err count, we stop downloading
                            {
                                Log.e(TAG, "!!! NEED RESTART APP !!!");
                                workForFinish();
                            }
                        }
                        else if (global_percent - history_global_percent > 0)  //Clear error count only if we get successful of downloading ;)
                        {
                            count_of_together_error = 0;
                            Log.d(TAG, "watch_dog_timer detected the changes in downloading data. All assets is { " + Math.abs(global_percent - history_global_percent) + "% }");
                            Log.d(TAG, "watch_dog_timer detected the changes in downloading data. Current asset is { " + Math.abs(current_asset_percent - history_current_percent) + "% }");
                        }

                        history_global_percent = global_percent;
                        history_current_percent = current_asset_percent;
                    }
                }, 10000, 10000);
            }
        }
    }

    /**
     * Handles the result of the state query. A failed license check stops everything, and a failed
     * task shows a retryable error. Otherwise the client is told whether all packs are present.
     * The byte totals and pack counts are then rebuilt from the states, and fetching restarts at
     * the first pack that is not yet complete.
     */
    private OnCompleteListener<AssetPackStates> mCompliteListener = new OnCompleteListener<AssetPackStates>()
    {

        public void onComplete(@NonNull Task<AssetPackStates> task)
        {
            synchronized (this)
            {
                Log.d(TAG, "Get asset pack state");

                // The license check runs before any pack state is used. Its dialog is shown
                // through the checker's callback, and the method returns without fetching.
                if (!LChecker.getInstance().verifyResult()) {

                    if ( !isAlertDialogTwoButtonShowing(alert_dialog_lecense ) ) {
                        alert_dialog_lecense = LChecker.getInstance().createDialog();

                        LChecker.getInstance().displayDialog( new LChecker.Callback() {
                           @Override
                           public void call() {
                               alert_dialog_lecense.show();
                           }
                       });
                    }
                    return;
                }

                if (!task.isSuccessful())
                {
                    was_started = false;
                    Exception e = task.getException();
                    Log.e(TAG, "Bad complete asset pack state. Was Exeption - " + e.getMessage());
                    if (!isAlertDialogTwoButtonShowing(mAlertDialogTwoButton))
                    {
                        // The cast assumes the state query fails only with an AssetPackException.
                        final String error_string = getStringFail(((AssetPackException)e).getErrorCode());
                        final boolean is_fatal_error = false; //TODO: determine this variable

                        showDialogTwoButton(error_string, is_fatal_error);
                    }
                    return;
                }
                else if (new StatePackAssets(mActivity, BuildConfig.NAME_ASSETS).getPackStates(task) )
                {
                    Log.d(TAG, "All packet checked! ALL OK!");
                    mClient.finished();
                }
                else {
                    mClient.setVisible(true);
                }

                try {
                    final AssetPackStates states = task.getResult();
                    packStates = states.packStates();

                    // The totals are rebuilt from scratch on each query, so a retry does not add
                    // onto the counts of an earlier attempt.
                    mTotalNeedDownload = 0;
                    mTotalNeedDownloadInCurrentPack = 0;
                    mTotalDownloaded = 0;
                    mTotalDownloadedInCurrentPack = 0;
                    current_cnt_of_pack = 0;
                    total_cnt_of_pack = packStates.size();

                    for (Map.Entry<String, AssetPackState> pack : packStates.entrySet()) {
                        final AssetPackState value = pack.getValue();

                        Log.i(TAG, String.format("Name packet: %s state: %d", value.name(), value.status()));
                        mTotalNeedDownload += value.totalBytesToDownload();

                        //Need next wrap... but we don't no names of packs, which need download...
                        if (pack.getKey().equals(mPacksForDownload.get(0)))
                            mTotalNeedDownloadInCurrentPack = value.totalBytesToDownload();

                        // Completed packs are counted and taken off the list so the fetch starts
                        // at the first missing pack. Example: with list [a, b, c] and a completed,
                        // the list becomes [b, c] and the count becomes 1.
                        if (value.status() == AssetPackStatus.COMPLETED)
                        {
                            ++current_cnt_of_pack;
                            mTotalDownloaded += value.totalBytesToDownload();
                            int pos = mPacksForDownload.indexOf(value.name());
                            mPacksForDownload.remove(pos);
                        }
                        else if (value.status() == AssetPackStatus.DOWNLOADING)
                        {
                            // Seeds the speed baseline with the bytes already downloaded, so the
                            // first progress sample does not count them as new speed.
                            mCurrentByte += value.bytesDownloaded();
                        }
                        else if (value.status() == AssetPackStatus.TRANSFERRING)
                        {
                            Log.d(TAG, "Transferring state is value: " + value.transferProgressPercentage());
                            // Transferring packs count as downloaded. They are recorded in
                            // transferringPacks so onStateUpdate does not add their bytes again.
                            mTotalDownloaded += value.totalBytesToDownload();

                            //Need next wrap... but we don't know names of packs, which need download...
                            if (pack.getKey().equals(mPacksForDownload.get(0)))
                                mTotalDownloadedInCurrentPack = value.totalBytesToDownload();
                            transferringPacks.add(pack.getKey());
                        }
                    }

                    mClient.updateTextAboutState(current_cnt_of_pack, total_cnt_of_pack);

                    Log.d(TAG, String.format("Get state packets: TotalDownloaded: %d; TotalNeedDownload: %d; AvgSpeed %d; AvgLessTime: %d", mTotalDownloaded, mTotalNeedDownload, mAvgSpeed, mAvgTimeLeft));
                    mClient.updateDownloadProgress(mTotalDownloadedInCurrentPack, mTotalNeedDownloadInCurrentPack, 0, -1);
                    registerListenerAndInstall(mPacksForDownload); //Start fetching the remaining packets
                }
                catch(RuntimeExecutionException e )
                {
                    Log.e(TAG, "Bad complete asset pack state. Error " + e.getMessage());
                    if (!isAlertDialogTwoButtonShowing(mAlertDialogTwoButton))
                    {
                        final String error_string = e.getMessage();
                        final boolean is_fatal_error = false; //TODO: determine this variable
                        showDialogTwoButton(error_string, is_fatal_error);
                    }
                }
            }
        }
    };

    /**
     * Waits one second on a new thread, then queries the states of the packs still in the list.
     * was_started is set only after the completion listener is attached.
     */
    private void serviceStart()
    {
        new Thread() {
            public void run() {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                statesTask = mAssetPackManager.getPackStates(mPacksForDownload);

                statesTask.addOnCompleteListener(mCompliteListener);
                was_started = true;
            }
        }.start();
    }

    public boolean isAlertDialogTwoButtonShowing( AlertDialog dialog ) {

        boolean result = false;

        if (dialog != null )
            result = dialog.isShowing();

        return result;
    }

    /**
     * True once a state query has been issued; set back to false when a query fails.
     */
    public boolean isStarted() {
        return was_started;
    }

    /**
     * Ends the session: it stops the watchdog, then drops the listener and wake lock, then tells
     * the client it is finished. It is reached from the watchdog thread and from the last pack
     * completion.
     */
    private void workForFinish() {
        watch_dog_timer.cancel();
        unregisterListener();
        mClient.finished();
    }
    private void unregisterListener()
    {
        mAssetPackManager.unregisterListener(this);
        keepScreenAndCpuOn(false);
    }

    /**
     * The listener and wake lock are released before the process is killed.
     */
    private void exitFromApp() {
        unregisterListener();
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    public synchronized void resumeDownload() {
        // The check and the clear are made under one lock, before refetching, so a second call
        // racing in sees the flag false and does not fetch again.
        if ( isInterrupted()) {
            Log.d(TAG, "Download is resumed !!!!!");

            synchronized (this) {
                was_interrupted = false;
            }
            // Restarts the fetch at the current head of the list, which also recreates the
            // watchdog if a code -7 failure cancelled it.
            registerListenerAndInstall(mPacksForDownload);
        }
    }

    /**
     * Seeding mCurrentTime makes the first speed sample measure from the start of the download.
     * The names are copied into an ArrayList because completed packs are later removed from it,
     * and the list returned by Arrays.asList does not support removal.
     */
    public boolean startDownload(String[] names, IStateDownload client, Activity _activity) {
        mCurrentTime = System.currentTimeMillis();

        mActivity = _activity;
        mAssetPackManager = AssetPackManagerFactory.getInstance(mActivity);

        mPacksForDownload = new ArrayList<String>(Arrays.asList(names));
        mClient = client;

        serviceStart();

        return true;
    }

    /**
     * Removes every listener, stops the watchdog, releases the screen and CPU hold, and cancels
     * the packs still in the list before dropping the client.
     */
    public boolean stopDownload() {
        //Cancel all pakects
        mAssetPackManager.clearListeners();
        // The watchdog would otherwise fetch again after the client is gone.
        if (watch_dog_timer != null) {
            watch_dog_timer.cancel();
            watch_dog_timer = null;
        }
        keepScreenAndCpuOn(false);
        if (!mPacksForDownload.isEmpty())
            mAssetPackManager.cancel(mPacksForDownload);

        mClient = null;
        return true;
    }

    @Override
    public void onStateUpdate(@NonNull AssetPackState state)
    {
        switch (state.status())
        {
            case AssetPackStatus.PENDING:
                // A pending pack resets the speed baseline to its current byte count.
                mCurrentByte = state.bytesDownloaded();
                Log.d(TAG, "Pending: " + state.name());
                break;
            case AssetPackStatus.DOWNLOADING:

                long bytesDownloaded = state.bytesDownloaded();
                calculateAvgSpeedAndTimeLeft(bytesDownloaded);

                // Example: with 20,000,000 bytes counted before this pack, 5,000,000 bytes of this
                // pack and 100,000,000 needed in total, the overall percent is 25.
                long lastDownloaded = mTotalDownloaded + bytesDownloaded;

                mTotalDownloadedInCurrentPack = state.bytesDownloaded();
                mTotalNeedDownloadInCurrentPack = state.totalBytesToDownload();

                if (mTotalNeedDownload > 0)
                {
                    global_percent = ((double)lastDownloaded) * 100 / mTotalNeedDownload;
                }
                else
                {
                    // With no known total, the percent is the raw byte count times 100. The
                    // watchdog only checks whether this value changes.
                    global_percent = ((double)lastDownloaded) * 100 / 1;
                }


                if (mTotalNeedDownloadInCurrentPack > 0)
                {
                    current_asset_percent = ((double)mTotalDownloadedInCurrentPack) * 100 / mTotalNeedDownloadInCurrentPack;
                }
                else
                {
                    current_asset_percent = ((double)mTotalDownloadedInCurrentPack) * 100 / 1;
                }

                Log.d(TAG, String.format("[Total] download status: TotalDownloaded: %d; TotalNeedDownload: %d; AvgSpeed %d; AvgLessTime: %d", mTotalDownloaded, mTotalNeedDownload, mAvgSpeed, mAvgTimeLeft));
                Log.d(TAG, String.format("[Current pack] download status: TotalDownloaded: %d; TotalNeedDownload: %d; AvgSpeed %d; AvgLessTime: %d", mTotalDownloadedInCurrentPack, mTotalNeedDownloadInCurrentPack, mAvgSpeed, mAvgTimeLeft));

                mClient.updateDownloadProgress(mTotalDownloadedInCurrentPack, mTotalNeedDownloadInCurrentPack, mAvgSpeed, mAvgTimeLeft);
                final String packetName = state.name();
                Log.d(TAG, String.format("PercentDone= %.2f packet name: %s downloaded: %d totalSize: %d percent %d",
                        global_percent, packetName, state.bytesDownloaded(), state.totalBytesToDownload(), state.transferProgressPercentage()));

                break;
            case AssetPackStatus.TRANSFERRING:

                // Counts a transferring pack's bytes only on its first report at 0 percent, and
                // only if the state query had not already added it to the set.
                if ((state.transferProgressPercentage() == 0) && !transferringPacks.contains(state.name())) {
                    transferringPacks.add(state.name());
                    calculateAvgSpeedAndTimeLeft(state.bytesDownloaded());

                    mTotalDownloaded += state.bytesDownloaded();
                    mTotalDownloadedInCurrentPack = state.bytesDownloaded();
                    Log.d(TAG, String.format("onStateUpdate  TRANSFERRING: TotalDownloaded: %d; TotalNeedDownload: %d; AvgSpeed %d; AvgLessTime: %d", mTotalDownloaded, mTotalNeedDownload, mAvgSpeed, mAvgTimeLeft));

                    mClient.updateDownloadProgress(mTotalDownloadedInCurrentPack, mTotalNeedDownloadInCurrentPack, mAvgSpeed, mAvgTimeLeft);
                }

                Log.d(TAG, String.format("Transferring - packet: %s downloaded: %d totalSize: %d percentDone= %d",
                        state.name(), state.bytesDownloaded(), state.totalBytesToDownload(), state.transferProgressPercentage()));
                break;
            case AssetPackStatus.COMPLETED:
                Log.d(TAG, String.format("Completed - packet: %s downloaded: %d totalSize: %d percentDone= %d",
                        state.name(), state.bytesDownloaded(), state.totalBytesToDownload(), state.transferProgressPercentage()));
                //Remove downloaded element
                Log.d(TAG, "removed" + mPacksForDownload.toString() + "Size list " + mPacksForDownload.size());
                // The finished pack is removed before the next fetch so the list head becomes the
                // next pack. Once the list is empty no fetch starts and workForFinish ends the
                // session.
                // A pack that completes again was already removed and counted, so it is passed
                // over.
                int pos = mPacksForDownload.indexOf(state.name());
                if (pos < 0)
                    break;
                mPacksForDownload.remove(pos);

                registerListenerAndInstall(mPacksForDownload);

                Log.d(TAG, "removed" + mPacksForDownload.toString() + "Size list " + mPacksForDownload.size());
                if (mPacksForDownload.isEmpty())
                    workForFinish();

                // The per-pack counters are cleared so the next pack's download reports start from
                // zero.
                mTotalDownloadedInCurrentPack = 0;
                mTotalNeedDownloadInCurrentPack = 0;
                ++current_cnt_of_pack;
                mClient.updateTextAboutState(current_cnt_of_pack, total_cnt_of_pack);
                break;
            // A failed pack gets a fatal dialog, then is cancelled, removed and fetched again by
            // name. This refetch goes straight to the manager, without the watchdog or the list.
            case AssetPackStatus.FAILED:
                final int status_code = state.errorCode();

                if (!isAlertDialogTwoButtonShowing(mAlertDialogTwoButton))
                {
                    final String msg = getStringFail(status_code);
                    showDialogTwoButton(msg, true);
                }

                Log.d(TAG, "Error code: " + status_code + " packet: " + state.name());
                //Retry operation
                //Cancel it
                mAssetPackManager.cancel(Arrays.asList(new String[]{state.name()}));
                mAssetPackManager.removePack(state.name());
                //reload again
                mAssetPackManager.fetch(Arrays.asList(new String[]{state.name()}));
                break;
            case AssetPackStatus.CANCELED:
                Log.d(TAG, "Canceled packet: " + state.name());
                break;
            case AssetPackStatus.WAITING_FOR_WIFI:

                if (!waitForWifiConfirmationShown) {
                    // If the user declines the cellular confirmation, the app exits; if the user
                    // accepts, the download continues.
                    mAssetPackManager.showCellularDataConfirmation(mActivity)
                            .addOnSuccessListener(new OnSuccessListener<Integer>() {
                                @Override
                                public void onSuccess(Integer resultCode) {
                                    if (resultCode == Activity.RESULT_OK) {
                                        Log.d(TAG, "Confirmation dialog has been accepted.");
                                    } else if (resultCode == Activity.RESULT_CANCELED) {
                                        Log.d(TAG, "Confirmation dialog has been denied by the user.");
                                        exitFromApp();
                                    }
                                }
                            });
                    waitForWifiConfirmationShown = true;
                }
                break;
            case AssetPackStatus.NOT_INSTALLED:
                Log.w(TAG, "Not installing: " + state.name());
                break;
        }
    }

    /**
     * True adds the keep-screen-on window flag and, on API 23 and later, takes a partial wake lock
     * with no timeout. False clears the flag and releases the lock. Window changes are posted to
     * the UI thread because calls arrive from listener and timer threads. On devices below API 23
     * wakeLock stays null, so each true call adds the flag again.
     */
    private void keepScreenAndCpuOn(boolean is_keep)
    {
        if (is_keep) {
            if (wakeLock == null) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                });

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager powerManager = (PowerManager) mActivity.getApplicationContext().getSystemService(Context.POWER_SERVICE);
                    wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
                    wakeLock.acquire();
                }
            }
        } else {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            });

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if ( wakeLock != null ) {
                    wakeLock.release();
                    wakeLock = null;
                }
            }
        }
    }
}
