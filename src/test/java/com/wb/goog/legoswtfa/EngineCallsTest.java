/*
 * Robolectric tests call GameActivity's engine-facing methods on a running game and check what
 * each one does. They check the dialogs seen through ShadowAlertDialog, the activities it starts,
 * the answers of its system-service queries and its permission bookkeeping. Each test starts from
 * game(), so the packs are in place and the GL view is up. engine() returns the text of what the
 * engine was told, so the "engine: ..." checks confirm calls that reach the engine. pump lets
 * posted work run, so a button's callback has reached the engine before that text is read.
 */
package com.wb.goog.legoswtfa;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the engine asks of GameActivity while the game runs. */
public class EngineCallsTest extends AppTestBase {

    /**
     * An explicit component intent with no extras; startGame returns a controller whose get() is
     * the started activity.
     */
    private GameActivity game() throws Exception {
        return startGame(new Intent(Intent.ACTION_MAIN).setClassName("com.wb.goog.legoswtfa", GameActivity.class.getName())).get();
    }

    /**
     * The GL surface is the first child of the content frame, so its visibility shows whether a
     * dialog is hiding the game.
     */
    private static View glView(GameActivity activity) {
        return ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void alertDialogHidesTheGameAndAnswersTheEngineByButton() throws Exception {
        GameActivity activity = game();
        // With two button labels, the dialog hides the GL view until one of them is pressed.
        activity.ShowAlertDialog("Quit?", "Progress is saved.", "Yes", "No", false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quit?", shadowOf(dialog).getTitle());
        assertEquals("Progress is saved.", shadowOf(dialog).getMessage());
        assertEquals(View.GONE, glView(activity).getVisibility());
        // The negative button answers 1 and the positive answers 0, as the two log checks show.
        // The GL view returns after either answer.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pump(20);
        assertTrue(engine().contains("engine: dialog response 1"));
        assertEquals(View.VISIBLE, glView(activity).getVisibility());

        // An empty negative label leaves that button hidden, so the only answer left is the
        // positive one, 0.
        activity.ShowAlertDialog("Saved", "Done.", "OK", "", false);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(20);
        assertTrue(engine().contains("engine: dialog response 0"));
        assertEquals(View.VISIBLE, glView(activity).getVisibility());
    }

    @Test
    public void inputDialogTakesDigitsAndGivesTheTextAfterOk() throws Exception {
        GameActivity activity = game();
        activity.ShowInputDialog("Code", "Enter the code", "OK", "Cancel");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText text = (EditText) shadowOf(dialog).getView();
        // TYPE_CLASS_NUMBER with no variation bits, so the field takes plain digits.
        assertEquals(InputType.TYPE_CLASS_NUMBER, text.getInputType());
        text.setText("4711");
        // Cancel throws the typed text away: GetInputDialogText stays "" although "4711" was
        // entered.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        pump(20);
        assertEquals("", activity.GetInputDialogText());

        activity.ShowInputDialog("Code", "Enter the code", "OK", "Cancel");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("4711");
        // OK keeps the text and answers the engine with 0, the same code as an alert's positive
        // button.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(20);
        assertEquals("4711", activity.GetInputDialogText());
        assertTrue(engine().contains("engine: dialog response 0"));
    }

    @Test
    public void linksOpenTheirAddresses() throws Exception {
        GameActivity activity = game();
        // The four link openers are static and take no activity; launchPermissionsSettings takes
        // one. Each call starts one activity whose data is checked below.
        GameActivity.OpenImpressum();
        GameActivity.OpenTermsOfServices();
        GameActivity.OpenPrivacyPolicy();
        GameActivity.OpenMail();
        GameActivity.launchPermissionsSettings(activity);
        String[] expected = {
                "https://support.publisher.example/hc/de/requests/new/",
                "https://policies.publisher.example/terms/en-us/html/terms_en-us_1.2.0.html",
                "https://policies.publisher.example/privacy/children/",
                "mailto:support@publisher.example",
                "package:com.wb.goog.legoswtfa"};
        // Started intents come back newest first.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The newest intent is the settings screen, opened last, and its data is the package URI.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        // The loop walks expected from the end because intents come back newest first: i=4 matches
        // the settings intent and i=0 matches the first link opened.
        for (int i = expected.length - 1; i >= 0; i--) {
            assertEquals(expected[i], intent.getData().toString());
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }

    @Test
    public void screenAndDeviceQueries() throws Exception {
        GameActivity activity = game();
        // Robolectric reports no cutout, so the safe area top is 0 and no notch is found.
        assertEquals(0f, GameActivity.GetSafeArea().top, 0f);
        assertFalse(GameActivity.isNotchDisplay());
        // The country comes from the default locale, e.g. "US" for en_US.
        assertEquals(Locale.getDefault().getCountry(), GameActivity.getCountryCode());

        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertFalse(GameActivity.isExternalMusicActive());
        // isExternalMusicActive follows AudioManager.isMusicActive, which the shadow switches on
        // here.
        shadowOf(audio).setIsMusicActive(true);
        assertTrue(GameActivity.isExternalMusicActive());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network counts as connected, and clearing it makes the
        // check fail.
        assertTrue(activity.hasNetworkConnection());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(activity.hasNetworkConnection());

        // Gaining focus applies the whole flag set of getFlagForUi. Losing focus keeps the set but
        // drops the flag that hides the navigation bar.
        activity.onWindowFocusChanged(true);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(GameActivity.getFlagForUi(), flags);
        activity.onWindowFocusChanged(false);
        flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(GameActivity.getFlagForUi() & ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags);
    }

    @Test
    public void storagePermissionsAskWithTheReasonAndRecordTheAnswer() throws Exception {
        GameActivity activity = game();
        // Called with false, it first shows the allow_access reason, and only its positive button
        // sends the system request with code 21001.
        activity.obtainAccessPermissions(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.allow_access), shadowOf(dialog).getMessage());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        pump(20);
        assertEquals(21001, shadowOf(activity).getLastRequestedPermission().requestCode);

        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // One denial out of two leaves the flag false, while the completed state already reads 1.
        activity.onRequestPermissionsResult(21001, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(GameActivity.getPermissionGranted());
        assertEquals(1, GameActivity.getPermissionsCompletedState());
        // An empty result array, which Android sends when the request is interrupted, also leaves
        // the flag false.
        activity.onRequestPermissionsResult(21001, storage, new int[0]);
        assertFalse(GameActivity.getPermissionGranted());
        // Only when both permissions are granted does the flag turn true.
        activity.onRequestPermissionsResult(21001, storage, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(GameActivity.getPermissionGranted());
        // With the downloader disabled, as the game ships, access always passes.
        assertEquals(1, activity.updatePermissionsAccess(activity));
    }
}
