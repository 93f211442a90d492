/*
 * Tests GPlusLogin's static FromNative_* calls on the engine's thread, as the engine makes them,
 * against a running GameActivity. Sign-in opens a screen for result with code 9001, and answer()
 * feeds a result back and idles the main looper before state() is read. The states seen are 0
 * while waiting for the screen, 1 after a cancel, 2 when signed in, and 3 for the other results.
 * Sign-in state is static and outlives a test, so tests usually sign out first and @After signs
 * out again.
 */
package com.wb.goog.legoswtfa;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.AchievementsClient;
import com.synotra.LEGOgame.GPlusLogin;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Play Games sign-in, achievements, sign-out, silent sign-in and cloud-save calls, as the engine makes them. */
public class PlayGamesTest extends AppTestBase {

    /**
     * GPlusLogin's state is static, so signing out here keeps one test's account from reaching the
     * next.
     */
    @After
    public void signOut() {
        GPlusLogin.FromNative_OnStop();
    }

    /** The game running (packs installed: no download screen, so no licence refusal left pending). */
    private ActivityController<GameActivity> game() throws Exception {
        return startGame(new Intent(Intent.ACTION_MAIN).setClassName("com.wb.goog.legoswtfa", GameActivity.class.getName()));
    }

    /**
     * Wraps a void call for onEngineThread, which takes a call that returns a value; the null
     * result is thrown away.
     */
    private static void onEngine(Runnable call) throws Exception {
        onEngineThread(() -> {
            call.run();
            return null;
        });
    }

    /**
     * Read on the engine thread, where the engine reads it.
     */
    private static int state() throws Exception {
        return onEngineThread(GPlusLogin::FromNative_GetConnectionState);
    }

    private static boolean connected() throws Exception {
        return onEngineThread(GPlusLogin::FromNative_IsGPlusConnected);
    }

    /** FromNative_OnStart; checks the sign-in screen was asked for with 9001 and returns its intent. */
    private static Intent signInScreen(Activity activity) throws Exception {
        // OnStart only opens the screen; its result arrives later through answer, so until then
        // the state reads 0.
        onEngine(GPlusLogin::FromNative_OnStart);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleSignIn.ACTION_SIGN_IN, started.intent.getAction());
        assertEquals(9001, started.requestCode);
        return started.intent;
    }

    private static void answer(Activity activity, Intent request, int resultCode, String account) {
        Intent data = new Intent();
        // A null account leaves the extra out, as when the screen returns no account name.
        if (account != null) {
            data.putExtra(GoogleSignIn.EXTRA_ACCOUNT_NAME, account);
        }
        shadowOf(activity).receiveResult(request, resultCode, data);
        // receiveResult delivers onActivityResult, and idling the main looper runs whatever it
        // posted before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void signIn(Activity activity) throws Exception {
        // A whole successful sign-in as "player", checked to reach state 2.
        answer(activity, signInScreen(activity), Activity.RESULT_OK, "player");
        assertEquals(2, state());
    }

    @Test
    public void signInScreenResultsGiveConnectedCancelledAndNotConnected() throws Exception {
        GameActivity activity = game().get();
        // Sign out first, whatever earlier tests left behind.
        onEngine(GPlusLogin::FromNative_OnStop);

        Intent request = signInScreen(activity);
        assertEquals(0, state());
        answer(activity, request, Activity.RESULT_OK, "player");
        assertEquals(2, state());
        assertTrue(connected());

        // A cancel is reported even though the account of the earlier sign-in is still kept.
        answer(activity, signInScreen(activity), Activity.RESULT_CANCELED, null);
        // The state becomes 1, yet IsGPlusConnected stays true, so it follows the kept account and
        // not the last screen result.
        assertEquals(1, state());
        assertTrue(connected());

        onEngine(GPlusLogin::FromNative_OnStop);
        // RESULT_FIRST_USER is neither OK nor a cancel; after a sign-out it gives state 3 and not
        // connected.
        answer(activity, signInScreen(activity), Activity.RESULT_FIRST_USER, null);
        assertEquals(3, state());
        assertFalse(connected());
    }

    @Test
    public void okResultWithoutAnAccountIsNotConnected() throws Exception {
        GameActivity activity = game().get();
        onEngine(GPlusLogin::FromNative_OnStop);

        answer(activity, signInScreen(activity), Activity.RESULT_OK, null);
        assertEquals(3, state());
        assertFalse(connected());
    }

    @Test
    public void unlockRecordsTheAchievementOfTheIndexOnlyWhenSignedIn() throws Exception {
        GameActivity activity = game().get();
        signIn(activity);

        // The unlocked ids are process-wide, so only what this call adds is compared.
        Set<String> before = AchievementsClient.getUnlockedIds();
        onEngine(() -> GPlusLogin.FromNative_OnUnlock(1));
        Set<String> added = new LinkedHashSet<>(AchievementsClient.getUnlockedIds());
        added.removeAll(before);
        assertEquals(Collections.singleton("CgkIk6PyyskNEAIQAQ"), added);

        Set<String> now = AchievementsClient.getUnlockedIds();
        onEngine(() -> {
            // Indices 0, 10 and 47 add no id, so only some indices lead to an achievement.
            GPlusLogin.FromNative_OnUnlock(0);
            GPlusLogin.FromNative_OnUnlock(10);
            GPlusLogin.FromNative_OnUnlock(47);
        });
        assertEquals(now, AchievementsClient.getUnlockedIds());

        // Signed out, the achievements client of the earlier sign-in is not used.
        onEngine(GPlusLogin::FromNative_OnStop);
        // After OnStop, unlocking records nothing.
        onEngine(() -> GPlusLogin.FromNative_OnUnlock(2));
        assertEquals(now, AchievementsClient.getUnlockedIds());
    }

    @Test
    public void showStartsTheAchievementsScreenWhenSignedIn() throws Exception {
        GameActivity activity = game().get();
        signIn(activity);

        // Signed in, OnShow opens the achievements screen with request code 9002.
        onEngine(GPlusLogin::FromNative_OnShow);
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(AchievementsClient.ACTION_ACHIEVEMENTS, started.intent.getAction());
        assertEquals(9002, started.requestCode);

        // A sign-in that ends without an account drops the clients; the earlier account stays kept.
        answer(activity, signInScreen(activity), Activity.RESULT_OK, null);
        // The kept account still reads as connected, but OnShow starts nothing because the clients
        // were dropped.
        assertTrue(connected());
        onEngine(GPlusLogin::FromNative_OnShow);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        onEngine(GPlusLogin::FromNative_OnStop);
        // Signed out, OnShow starts nothing either.
        onEngine(GPlusLogin::FromNative_OnShow);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void stopSignsOutAndResumeSignsInSilentlyOnlyWhileAnAccountIsKept() throws Exception {
        ActivityController<GameActivity> controller = game();
        GameActivity activity = controller.get();
        signIn(activity);

        // A sign-in left waiting is completed by the silent sign-in of the game's resume.
        signInScreen(activity);
        // The screen is left unanswered, so the state stays 0. Pausing and resuming then signs in
        // silently and reaches 2 without the screen's result.
        assertEquals(0, state());
        controller.pause().resume();
        // The silent sign-in ends later, so this polls instead of checking once.
        assertTrue(pumpUntil(() -> GPlusLogin.FromNative_GetConnectionState() == 2));

        // OnStop drops the kept account, so the player is no longer connected.
        onEngine(GPlusLogin::FromNative_OnStop);
        assertFalse(connected());

        signInScreen(activity);
        // With no account kept, resuming does not sign in silently, so after 50 pumps the state is
        // still 0.
        controller.pause().resume();
        pump(50);
        assertEquals(0, state());
        assertFalse(connected());
    }

    @Test
    public void cloudSaveAnswersNotAvailableAndNetworkFollowsTheActiveNetwork() throws Exception {
        GameActivity activity = game().get();
        // For "slot0", check, read and write all return 1 and the time stamp is "?", which the
        // test name calls not available.
        assertEquals(1, (int) onEngineThread(() -> GPlusLogin.FromNative_SaveGame_Check("slot0")));
        assertEquals(1, (int) onEngineThread(() -> GPlusLogin.FromNative_SaveGame_Read("slot0", new byte[16], 16)));
        assertEquals(1, (int) onEngineThread(() -> GPlusLogin.FromNative_SaveGame_Write("slot0", new byte[16], 16)));
        assertEquals("?", onEngineThread(GPlusLogin::FromNative_SaveGame_GetTimeStamp));

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        assertTrue(network(cm, ConnectivityManager.TYPE_WIFI, true));
        assertTrue(network(cm, ConnectivityManager.TYPE_MOBILE, true));
        // Only Wi-Fi and mobile count; a network that is not connected does not.
        assertFalse(network(cm, ConnectivityManager.TYPE_ETHERNET, true));
        assertFalse(network(cm, ConnectivityManager.TYPE_WIFI, false));
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(onEngineThread(GPlusLogin::FromNative_hasNetworkConnection));
    }

    /**
     * Sets an active network of the given type, connected or not, and asks GPlusLogin on the
     * engine thread whether it counts.
     */
    private static boolean network(ConnectivityManager cm, int type, boolean up) throws Exception {
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true,
                up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        return onEngineThread(GPlusLogin::FromNative_hasNetworkConnection);
    }

    @Test
    public void playServicesAvailableAndAnErrorCodeShowsItsDialog() throws Exception {
        GameActivity activity = game().get();
        // Robolectric reports Play services as available, so no error dialog is shown.
        assertTrue(onEngineThread(activity::checkGooglePlayServicesAvailable));
        assertNull(playServicesDialog());

        // Error code 2, which ConnectionResult names SERVICE_VERSION_UPDATE_REQUIRED, gives the
        // "Update Google Play services" dialog.
        onEngine(() -> activity.showGooglePlayServicesAvailabilityErrorDialog(2));
        Dialog dialog = playServicesDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Update Google Play services", shadowOf((AlertDialog) dialog).getTitle().toString());
    }

    /** The Play services dialog shown, if any. */
    private static Dialog playServicesDialog() {
        // Searches every shown dialog by its title, since other dialogs may be open too;
        // String.valueOf copes with a null title.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && String.valueOf(shadowOf((AlertDialog) d).getTitle()).contains("Google Play services")) {
                return d;
            }
        }
        return null;
    }
}
