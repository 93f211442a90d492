/*
 * Tests the update step that runs, once the packs are installed, before the game starts. The
 * system property playstore.updateVersionCode sets the offered version; with no property there is
 * no offer. startInstalled installs the packs and starts on the download screen, and game() shows
 * whether the GL surface has taken over the content frame. The tests cover the progress display,
 * the update screen's result codes, and a result from another screen (the sign-in) that does not
 * end the update.
 */
package com.wb.goog.legoswtfa;

import android.app.Activity;
import android.os.SystemClock;
import android.text.*;
import android.view.*;
import android.widget.*;

import com.synotra.LEGOgame.GPlusLogin;
import com.synotra.LEGOgame.GameGLSurfaceView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends AppTestBase {

    /**
     * The request code under which the update screen's result reaches onActivityResult.
     */
    private static final int UPDATE_REQUEST = 17301;

    @After
    public void withdrawOffer() {
        // The property is process-wide, so clearing it stops an offer from reaching the next test.
        System.clearProperty("playstore.updateVersionCode");
    }

    @Test
    public void noUpdateHandsPackFoldersToEngineThenStartsGame() throws Exception {
        GameActivity act = startInstalled(null);
        // The pack folders go to the engine before the game view appears.
        assertTrue(engine(), engine().contains("engine: asset folders 2"));
        // While the check runs: the download screen with the splash, the update UI hidden.
        assertNotNull(act.splashDownloader);
        assertEquals(View.INVISIBLE, act.findViewById(R.id.progressBar).getVisibility());
        // The game has not started yet while the check runs, so the test polls until it does.
        assertFalse(game(act));
        assertTrue(pumpUntil(() -> game(act)));
        assertNull(act.splashDownloader);
        assertTrue(engine(), engine().contains("engine: asset manager received"));
    }

    @Test
    public void offeredUpdateShowsProgressThenStartsGame() throws Exception {
        GameActivity act = startInstalled("2");
        TextView percent = act.findViewById(R.id.progressAsPercentage);
        List<String> shown = new ArrayList<>();
        percent.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        // Waits for the halfway point, "50%", while the update is still going.
        assertTrue(pumpUntil(() -> "50%".equals(percent.getText().toString())));
        TextView label = act.findViewById(R.id.progressAsText);
        assertEquals("Update progress", label.getText().toString());
        assertEquals(View.VISIBLE, label.getVisibility());
        ProgressBar bar = act.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // At "50%" the bar stands at half its maximum.
        assertEquals(bar.getMax() / 2, bar.getProgress());
        assertFalse(game(act));

        assertTrue(pumpUntil(() -> game(act)));
        // The watcher caught each text change, so the list shows every step in order, from "0%" to
        // "100%", before the game took over.
        assertEquals(Arrays.asList("0%", "25%", "50%", "75%", "100%"), shown);
        assertNull(act.splashDownloader);
    }

    @Test
    public void declinedUpdateStartsGameAtOnceAndOnlyOnce() throws Exception {
        GameActivity act = startInstalled("2");
        assertTrue(pumpUntil(() -> act.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE));
        // RESULT_OK means the update was accepted, so the game waits for the download.
        act.onActivityResult(UPDATE_REQUEST, Activity.RESULT_OK, null); // taken: the download goes on
        assertFalse(game(act));
        // RESULT_CANCELED starts the game at once, without waiting for the download.
        act.onActivityResult(UPDATE_REQUEST, Activity.RESULT_CANCELED, null);
        assertTrue(game(act));
        View view = content(act);
        // The rest of the download reaches nobody and starts no second game.
        long clock = SystemClock.uptimeMillis();
        // Pumps through 600 ms of uptime so the rest of the download runs. The content view being
        // the same object proves no second game was started.
        pumpUntil(() -> SystemClock.uptimeMillis() > clock + 600);
        assertSame(view, content(act));
    }

    @Test
    public void otherResultsGoOnToGPlusLoginAndLeaveTheUpdate() throws Exception {
        GameActivity act = startInstalled("2");
        assertTrue(pumpUntil(() -> act.findViewById(R.id.progressBar).getVisibility() == View.VISIBLE));
        onEngineThread(() -> {
            GPlusLogin.FromNative_OnStart(); // the sign-in screen
            return null;
        });
        assertEquals(0, (int) onEngineThread(GPlusLogin::FromNative_GetConnectionState)); // awaiting
        IntentForResult signIn = shadowOf(act).getNextStartedActivityForResult();
        // The sign-in uses a request code of its own, not UPDATE_REQUEST.
        assertNotEquals(UPDATE_REQUEST, signIn.requestCode);
        // A cancelled sign-in sets state 1 but leaves the update alone, so the game starts only
        // once the download ends.
        shadowOf(act).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, (int) onEngineThread(GPlusLogin::FromNative_GetConnectionState)); // cancelled
        assertFalse(game(act));
        assertTrue(pumpUntil(() -> game(act)));
    }

    private GameActivity startInstalled(String offeredVersionCode) throws Exception {
        // null means no offer at all, so the property is removed.
        if (offeredVersionCode == null) {
            System.clearProperty("playstore.updateVersionCode");
        } else {
            System.setProperty("playstore.updateVersionCode", offeredVersionCode);
        }
        // With the packs installed, start goes to the update check and not to the pack download.
        installPacks();
        return start().get();
    }

    private static View content(Activity act) {
        return ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static boolean game(Activity act) {
        return content(act) instanceof GameGLSurfaceView;
    }
}
