/*
 * Bridges native game code to Google Play Games sign-in and achievements through static methods
 * prefixed FromNative_, which forward to lifecycle and private handlers. onStart launches the
 * interactive sign-in intent, and onActivityResult handles its RC_SIGN_IN result, calling
 * onConnected on success to build the achievements and games clients; signInSilently, started from
 * onResume, reaches onConnected the same way. The static flags mConnectionResultReady and
 * mConnectionWasCancelled record the outcome, which FromNative_GetConnectionState maps to a state
 * code. The constructor must run first, because it creates signInClient and stores the activity
 * that the other methods use.
 */
package com.synotra.LEGOgame;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.wb.goog.legoswtfa.GameActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class GPlusLogin {

	/**
	 * Built in onConnected for the signed-in account and cleared in onDisconnected. onShow and
	 * onUnlock use it once an account is found and it is built.
	 */
	static AchievementsClient achievementsClient;

	/**
	 * Created beside achievementsClient in onConnected, where it is given the content view and
	 * top-centre gravity for Play Games popups; onDisconnected sets it back to null.
	 */
	static GamesClient gamesClient;

	/**
	 * Created by the constructor with default games sign-in options; onStart, onStop and
	 * signInSilently dereference it, so the constructor has to run before them.
	 */
	static GoogleSignInClient signInClient;
	
	/**
	 * Stored by setActivity; used as the context for account lookups, for client creation, for
	 * starting intents and for the network check.
	 */
	private static GameActivity mActivity;
	
	private static String TAG = "TTF-GameGPS";
    
    // ----------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------

    private final static boolean DEBUG_SAVEFILE_CONTENTS = true;

	// ----------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------
	
    private static final int RC_SIGN_IN = 9001;
    /**
     * Request code for the achievements screen launched in onShow; onActivityResult returns false
     * for it, because only RC_SIGN_IN is handled there.
     */
    private static final int RC_UNUSED = 9002;
            
    // ----------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------
    
    private static boolean mConnectionResultReady = false;
    /**
     * Both flags are reset to false by onStart and set by onActivityResult and onConnected;
     * FromNative_GetConnectionState reads them together.
     */
    private static boolean mConnectionWasCancelled = false;
    
    private static View mPopupView;
    /**
     * While this is null, FromNative_SaveGame_GetTimeStamp returns "?" instead of a formatted
     * time.
     */
    private static SnapshotMetadata mCurrentSnapshotMetaData = null;

	// ----------------------------------------------------------------------------------------------------
	// ----------------------------------------------------------------------------------------------------

    private static final int FNCONNECTIONSTATE_AWAITINGRESULT        = 0;
    /**
     * The native caller sees only these integers, returned by FromNative_GetConnectionState, so
     * renumbering them changes what native code receives.
     */
    private static final int FNCONNECTIONSTATE_CANCELED              = 1;
    private static final int FNCONNECTIONSTATE_CONNECTED             = 2;
    private static final int FNCONNECTIONSTATE_NOTCONNECTED          = 3;

    /**
     * Result codes for the cloud-save calls; the SaveGame_ methods here return only
     * FNCLOUDSAVERESULT_GPSNOTAVAILABLE.
     */
    private static final int FNCLOUDSAVERESULT_OK                   = 0;
    private static final int FNCLOUDSAVERESULT_GPSNOTAVAILABLE      = 1;
    private static final int FNCLOUDSAVERESULT_CORRUPT              = 2;
    private static final int FNCLOUDSAVERESULT_NOTFOUND             = 3;
    private static final int FNCLOUDSAVERESULT_NEEDS_RESOLVING      = 4;

    // ----------------------------------------------------------------------------------------------------
    // ----------------------------------------------------------------------------------------------------

    private static class MySnapshotResult {

        int index;
        Snapshot snapshot;

        /**
         * Pairs a slot index with a snapshot that starts as null.
         */
        private MySnapshotResult(int ndx) {
            index = ndx;
            snapshot = null;
        }
    }

	// ====================================================================================================
	// ====================================================================================================
	public GPlusLogin(Context nContext, GameActivity nActivity, View nView)
	{
		// DEFAULT_GAMES_SIGN_IN makes the resulting account usable with
		// Games.getAchievementsClient and getGamesClient in onConnected.
		signInClient = GoogleSignIn.getClient( nActivity,
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());
		// Both values go into static fields, so constructing another GPlusLogin replaces them for
		// every static caller.
		setActivity(nActivity);
		setPopUpView(nView);
	}

    /**
     * Logs inputBuffer as hex rows: each row starts with its offset, then up to numBytesPerLine
     * bytes, then optionally those bytes as characters, with anything outside 33..126 shown as a
     * dot. For a 20-byte buffer at 16 per line, rows start at 0x00000 and 0x00010, and the second
     * row holds 4 bytes.
     */
    private static void DumpData(byte[] inputBuffer, int numBytesPerLine, boolean showAscii )
    {
        int i = 0;
        int j = 0;
        int k = 0;
        int numBytesThisLine = 0;

        String outputStr = "";

        k = 0;
        // k tracks the same offset as i, advancing by numBytesPerLine each row.
        for (i = 0; i < inputBuffer.length; i += numBytesPerLine) {
            outputStr = String.format("0x%05x ", i);
            numBytesThisLine = inputBuffer.length - i;
            if (numBytesThisLine > numBytesPerLine)
                numBytesThisLine = numBytesPerLine;

            for (j = 0; j < numBytesThisLine; j++)
                outputStr += String.format("0x%02x ", inputBuffer[k + j]);

            if (showAscii) {
                for (j = 0; j < numBytesThisLine; j++) {
                    // Java bytes are signed, so values 0x80 and above are negative and also print
                    // as a dot.
                    if ((inputBuffer[k + j] > 32) && (inputBuffer[k + j] < 127))
                        outputStr += (char) inputBuffer[k + j];
                    else
                        outputStr += ".";
                }
            }

            Log.d(TAG, String.format("%s\n", outputStr));

            k += numBytesPerLine;
        }

    }

    /**
     * Not ready gives AWAITINGRESULT and cancelled gives CANCELED; otherwise a cached signed-in
     * account gives CONNECTED and none gives NOTCONNECTED. The check looks at the cached account,
     * not at whether achievementsClient was built.
     */
    public static int FromNative_GetConnectionState() {
        int result = 0;
        if (!mConnectionResultReady) {
            result = FNCONNECTIONSTATE_AWAITINGRESULT;
        } else {
            if (mConnectionWasCancelled) {
                result = FNCONNECTIONSTATE_CANCELED;
            } else {
                if (GoogleSignIn.getLastSignedInAccount(mActivity) != null) {
                    result = FNCONNECTIONSTATE_CONNECTED;
                }
                else result = FNCONNECTIONSTATE_NOTCONNECTED;
            }
        }
        return result;
    }

    /**
     * Reports only whether an account is cached; it ignores the connection flags.
     */
    public static boolean FromNative_IsGPlusConnected() {
        return (GoogleSignIn.getLastSignedInAccount(mActivity) != null);
    }

    public static void FromNative_OnShow() {
        onShow();
    }

    public static void FromNative_OnStart() {
        onStart();
    }

    public static void FromNative_OnStop() {
        onStop();
    }

    public static void FromNative_OnUnlock(int nAchID) {
        onUnlock(nAchID);
    }

    public static int FromNative_SaveGame_Check(String fileName) {
        return SaveGame_Check(fileName);
    }

    /**
     * Returns "?" when no snapshot metadata is held, and "????" if reading or formatting the time
     * throws.
     */
    public static String FromNative_SaveGame_GetTimeStamp() {
        Log.d(TAG,"FromNative_SaveGame_GetTimeStamp entry :- ");
        String result = "";

        try {
            if (mCurrentSnapshotMetaData != null) {
                long timeStamp = mCurrentSnapshotMetaData.getLastModifiedTimestamp();
                result = getTimestampAsString(timeStamp);
            } else {
                result = "?";
            }

        } catch (Exception e) {
            result = "????";
        }

        return result;
    }

    public static int FromNative_SaveGame_Read(String fileName, byte[] inputBuffer, int dataLength) {
        return SaveGame_Read(fileName, inputBuffer, dataLength);
    }

    /**
     * dataLength is not forwarded to SaveGame_Write.
     */
    public static int FromNative_SaveGame_Write(String fileName, byte[] outdata, int dataLength) {
        return SaveGame_Write(fileName, outdata);
    }

    /**
     * Delegates to GameActivity.hasNetworkConnection, so setActivity must have run first.
     */
    public static boolean FromNative_hasNetworkConnection() {
        if (mActivity.hasNetworkConnection()) {
            return true;
        }
        return false;
    }

    /**
     * Check, read and write each return GPSNOTAVAILABLE without using their arguments, so native
     * callers always see cloud saves as unavailable.
     */
    private static int SaveGame_Check(String fileName) {
        return FNCLOUDSAVERESULT_GPSNOTAVAILABLE;
    }

    private static int SaveGame_Read(String fileName, byte[] inputBuffer, int dataLength) {
        return FNCLOUDSAVERESULT_GPSNOTAVAILABLE;

    }

    private static int SaveGame_Write(String fileName, byte[] data) {
        return FNCLOUDSAVERESULT_GPSNOTAVAILABLE;
    }

    /**
     * A null message is logged as an empty string; any other message gets a trailing newline, and
     * exceptions thrown while logging are swallowed.
     */
    static void logError(String nMsg)
    {
        if (nMsg == null)
            nMsg="";
        else nMsg+="\n";

        try { Log.e(TAG,nMsg); }
        catch (Exception nEx)
        {
        }
    }

    /**
     * Formats in the default time zone as day/month/year followed by a 12-hour time, with no space
     * before AM or PM; a timestamp at 3:05:09 in the afternoon ends in 03:05:09PM.
     */
    private static String getTimestampAsString(long timeStamp) {
        Date date = new Date(timeStamp);

        GregorianCalendar calendar = new GregorianCalendar();

        calendar.setTime(date);

        String day = String.format("%02d", calendar.get(Calendar.DATE));
        // Calendar.MONTH is zero-based, so one is added to print the first month as 01.
        String month = String.format("%02d", calendar.get(Calendar.MONTH) + 1);
        String year = String.valueOf(calendar.get(Calendar.YEAR));

        // HOUR is the 12-hour field, 0 to 11, so noon and midnight print as 00; the AM/PM suffix
        // below tells them apart.
        String hour = String.format("%02d", calendar.get(Calendar.HOUR));
        String minute = String.format("%02d", calendar.get(Calendar.MINUTE));
        String second = String.format("%02d", calendar.get(Calendar.SECOND));
        String amPm = calendar.get(Calendar.AM_PM) == Calendar.AM ? "AM" : "PM";

        return day + "/" + month + "/" + year + " " + hour + ":" + minute + ":" + second + amPm;
    }

    /**
     * Slot 2, for example, gives TestAppName-2.
     */
    private String makeSnapshotName(int slot) {
	    return "TestAppName-" + String.valueOf(slot);
    }

    /**
     * Returns true for RC_SIGN_IN and false for any other request code. Every RC_SIGN_IN branch
     * sets mConnectionResultReady, so FromNative_GetConnectionState stops reporting
     * AWAITINGRESULT; only RESULT_CANCELED sets the cancelled flag.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "GPlusLogin onActivityResult() resultCode = "+resultCode + " requestCode "+requestCode +"\n");

        // Cleared first so that a cancel from an earlier attempt does not survive a new result;
        // the cancel branch sets it again.
        mConnectionWasCancelled = false;

        showGPSstatus();

        if ((requestCode == RC_SIGN_IN) && (resultCode == Activity.RESULT_OK)) {

            Log.d(TAG, "Signed in google client");

            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult throws ApiException when the sign-in task failed, and that path goes
                // to onDisconnected so that no clients remain.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                onConnected(account);
            } catch (ApiException apiException) {
                Log.d(TAG, "Google login exception has occured :- " + apiException.getMessage());
                onDisconnected();
            }
            // Set after either branch, so the reported state then depends only on whether an
            // account is cached.
            mConnectionResultReady = true;
            return true;
        }
        else if ((requestCode == RC_SIGN_IN) && (resultCode == Activity.RESULT_CANCELED )) {

            Log.d(TAG, "User has CANCELED connection to GPS!\n");
            mConnectionResultReady = true;
            mConnectionWasCancelled = true;

            return true;
        }


        // Check to see if the response is for the login activity
        if (requestCode == RC_SIGN_IN) {

            // Reached for RC_SIGN_IN with any result code other than OK or CANCELED; the reported
            // state then depends on the cached account.
            Log.d(TAG, "Connection Resolve has FAILED with resultCode = "+resultCode +" nothing more we can do, so finalize and set result");

            // We're done. Whatever happens from just goes back to the native layer...
            mConnectionResultReady = true;
            return true;
        }

        return false;
    }

    /**
     * Besides building the clients, this marks the result ready and not cancelled, so it serves
     * both onActivityResult and the silent sign-in callback. mActivity must be set, because it
     * supplies the context and the popup view.
     */
    public static void onConnected(GoogleSignInAccount googleSignInAccount) {

        Log.d(TAG, "onConnected callback") ;

        achievementsClient = Games.getAchievementsClient(mActivity, googleSignInAccount);

        gamesClient = Games.getGamesClient(mActivity, googleSignInAccount);

        gamesClient.setViewForPopups(mActivity.findViewById(android.R.id.content));
        gamesClient.setGravityForPopups(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        // set flag to say our request has been successfully completed
        mConnectionResultReady = true;
        mConnectionWasCancelled = false;

        showGPSstatus();

    }

    /**
     * Leaves the cached account and the flags untouched, so FromNative_GetConnectionState can
     * still report CONNECTED while onShow and onUnlock do nothing.
     */
    public static void onDisconnected() {
        Log.d(TAG,"onDisconnected()");
        achievementsClient = null;
        gamesClient = null;
    }

    /**
     * Each call starts a silent sign-in whose outcome arrives later in the listener that
     * signInSilently registers.
     */
    public static void onResume() {



        Log.d(TAG,"onResume()");

        signInSilently();

    }

	public static void onShow() {
        Log.d(TAG, "onShow") ;

        // Gated on the cached account and on achievementsClient, which onConnected builds and
        // onDisconnected drops while the account stays cached.
        if (GoogleSignIn.getLastSignedInAccount(mActivity) != null && achievementsClient != null)
        {
            Log.d(TAG,"onShow()...") ;

            // The achievements screen intent is fetched asynchronously and launched with
            // RC_UNUSED; failures are only logged.
            achievementsClient.getAchievementsIntent().addOnSuccessListener(new OnSuccessListener<Intent>() {
                @Override
                public void onSuccess(Intent intent) {
                    mActivity.startActivityForResult(intent, RC_UNUSED);
                }
            })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            logError("There was an issue communicating with achievements: " + e.getMessage());
                        }
                    });
        }

    }

	/**
	 * Resets both flags before launching interactive sign-in, so the state reads AWAITINGRESULT
	 * until onActivityResult handles RC_SIGN_IN or onConnected runs.
	 */
	public static void onStart() {
        Log.d(TAG,"onStart() - entry");
        showGPSstatus();

        // set flag to say that connection request has been made
        mConnectionWasCancelled = false;
        mConnectionResultReady = false;

        Log.d(TAG,"onStart() - attempting to connect to GPS");

        mActivity.startActivityForResult(signInClient.getSignInIntent(),RC_SIGN_IN);

        showGPSstatus();

	}

    /**
     * Signs out whenever an account is cached; the clients are not cleared here, and the task that
     * signOut returns is not observed.
     */
    public static void onStop() {
        Log.d(TAG,"onStop()");

        if (GoogleSignIn.getLastSignedInAccount(mActivity) != null) {
            signInClient.signOut();
        }
    }
    
    /**
     * The table has 47 entries, indexes 0 to 46, with placeholder entries at 0, 10 to 13, 23 and
     * 46. IDs are matched to native indexes only by array position, so inserting an entry shifts
     * every later index.
     */
    public static void onUnlock(int index) {

        // entries starting with "xxx" have no achievement
        final String[] achievementsList = new String[] {
                "xxxxxxxxxxxxxxxxxx", // 0
                "CgkIk6PyyskNEAIQAQ", // 1
                "CgkIk6PyyskNEAIQAg", // 2
                "CgkIk6PyyskNEAIQAw", // 3
                "CgkIk6PyyskNEAIQBA", // 4
                "CgkIk6PyyskNEAIQBQ", // 5
                "CgkIk6PyyskNEAIQBg", // 6
                "CgkIk6PyyskNEAIQBw", // 7
                "CgkIk6PyyskNEAIQCA", // 8
                "CgkIk6PyyskNEAIQCQ", // 9

                "xxxxxxxxxxxxxxxxxx", //10
                "xxxxxxxxxxxxxxxxxx", //11
                "xxxxxxxxxxxxxxxxxx", //12
                "xxxxxxxxxxxxxxxxxx", //13

                "CgkIk6PyyskNEAIQCg", // 14
                "CgkIk6PyyskNEAIQCw", // 15
                "CgkIk6PyyskNEAIQDA", // 16
                "CgkIk6PyyskNEAIQDQ", // 17
                "CgkIk6PyyskNEAIQDg", // 18
                "CgkIk6PyyskNEAIQDw", // 19
                "CgkIk6PyyskNEAIQEA", // 20
                "CgkIk6PyyskNEAIQEQ", // 21
                "CgkIk6PyyskNEAIQEg", // 22
                "xxxxxxxxxxxxxxxxxx", // 23

                "CgkIk6PyyskNEAIQEw", // 24
                "CgkIk6PyyskNEAIQFA", // 25
                "CgkIk6PyyskNEAIQFQ", // 26
                "CgkIk6PyyskNEAIQFg", // 27
                "CgkIk6PyyskNEAIQFw", // 28
                "CgkIk6PyyskNEAIQGA", // 29
                "CgkIk6PyyskNEAIQGQ", // 30
                "CgkIk6PyyskNEAIQGg", // 31
                "CgkIk6PyyskNEAIQGw", // 32
                "CgkIk6PyyskNEAIQHA", // 33
                "CgkIk6PyyskNEAIQHQ", // 34

                "CgkIk6PyyskNEAIQHg", // 35
                "CgkIk6PyyskNEAIQHw", // 36
                "CgkIk6PyyskNEAIQIA", // 37
                "CgkIk6PyyskNEAIQIQ", // 38
                "CgkIk6PyyskNEAIQIg", // 39
                "CgkIk6PyyskNEAIQIw", // 40
                "CgkIk6PyyskNEAIQJA", // 41
                "CgkIk6PyyskNEAIQJQ", // 42
                "CgkIk6PyyskNEAIQJg", // 43
                "CgkIk6PyyskNEAIQJw", // 44
                "CgkIk6PyyskNEAIQKA", // 45

                "xxxxxxxxxxxxxxxxxx" // 46
        };


        // An index of 47 or above is logged and ignored.
        if (index >= achievementsList.length) {
                Log.e(TAG,"Achievement out of range "+index);
                return;
            }

        String achievementID = achievementsList[index];

        if (achievementID.startsWith("xxx")) {
            Log.w(TAG,"Can't unlock Invalid achievement: id = "+index);
            return;
        }

        Log.d(TAG, "unlockAchievement index=" + index + ",ID=" + achievementID);

        // Failures from unlock are logged and dropped, so the native caller never sees them.
        // Without achievementsClient (dropped, or not yet built) it counts as not connected.
        if (GoogleSignIn.getLastSignedInAccount(mActivity) != null && achievementsClient != null) {
            try {
                Log.d(TAG, "onUnlock()...unlocking achievement.." + achievementID);
                achievementsClient.unlock(achievementID);

            } catch (Exception e) {
                Log.d(TAG, "onUnlock() setViewForPopups() exception has occured :- " + e.getMessage());
            }
        }
        else Log.w(TAG,"Can't unlock achievement: "+index+" , not connected");
    }

	// ====================================================================================================
	// ====================================================================================================
	public static void setActivity(GameActivity nActivity) {
		mActivity = nActivity;
	}

	public static void setPopUpView(View nView) {
		mPopupView = nView;
	}

    /**
     * Logs nothing until the constructor has created signInClient.
     */
    public static void showGPSstatus() {
        if (signInClient != null) {
            Log.d(TAG,"mGoogleSignInClient.isSignedIn() " + (GoogleSignIn.getLastSignedInAccount(mActivity) != null));
            Log.d(TAG,"mAchievementsClient exists " + (achievementsClient != null));
        }
    }

    /**
     * The listener is registered against mActivity, so its lifetime is tied to that activity;
     * success goes through onConnected and failure through onDisconnected.
     */
    public static void signInSilently() {
        Log.d(TAG, "signInSilently()");
        Task<GoogleSignInAccount> task = signInClient.silentSignIn();

        task.addOnCompleteListener(mActivity, new OnCompleteListener<GoogleSignInAccount>() {

            @Override
            public void onComplete(@NonNull Task<GoogleSignInAccount> task) {

                if (task.isSuccessful()) {
                    Log.d(TAG, "signInSilently(): success");
                    onConnected(task.getResult());
                    mConnectionResultReady = true;

                } else {
                    Log.d(TAG, "signInSilently(): failure", task.getException());
                    // Failure does not set mConnectionResultReady, so a pending state stays
                    // AWAITINGRESULT.
                    onDisconnected();
                }

            }

        });
    }

    /**
     * Blocks the calling thread for nMS milliseconds; an interruption ends the sleep early and is
     * ignored.
     */
    public static void waitMS( int nMS) {

        try { Thread.sleep(nMS); }
        catch( Exception nExc) {
        }
    }

}
