/*
 * Drives GameActivity through the asset pack download path with Robolectric, using the store
 * folder that AppTestBase fills with two 300 KB packs. A start with the packs missing ends in the
 * licence refusal dialog, so most tests then reach into DownloaderPAD by reflection to run the
 * step that a passed check would take. Together they cover the splash and its sound, the licence
 * dialog, the progress texts and the restart, the marker file that records a finished install, the
 * error dialog for a missing pack, and the removal of packs and marker.
 */
package com.wb.goog.legoswtfa;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.text.*;
import android.widget.*;

import com.google.android.play.core.assetpacks.*;
import com.google.android.play.core.tasks.Task;
import com.synotra.LEGOgame.DownloaderPAD;
import com.synotra.LEGOgame.DownloaderPAD.IStateDownload;
import com.synotra.LEGOgame.util.StatePackAssets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.lang.reflect.*;
import java.util.*;

import static android.content.DialogInterface.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class DownloadTest extends AppTestBase {

    /**
     * The pack names in BuildConfig's order; the download tests expect the first to be fetched
     * before the second.
     */
    private static final List<String> PACKS = Arrays.asList(BuildConfig.NAME_ASSETS);

    @Test
    public void firstStartShowsSplashThenLicenceRefusal() throws Exception {
        long begun = System.currentTimeMillis();
        GameActivity act = start().get();
        assertNotNull(((BitmapDrawable) ((ImageView) act.findViewById(R.id.imageView)).getDrawable()).getBitmap());
        MediaPlayer sound = sound(act);
        // SystemClock is the uptime clock that pump advances, so this wait counts looper time.
        long clock = SystemClock.uptimeMillis();
        pumpUntil(() -> SystemClock.uptimeMillis() > clock + 450); // the 200 ms clip ended twice
        assertEquals(State.STARTED, shadowOf(sound).getState());

        AlertDialog licence = licenceRefused();
        // The refusal does not appear before a second of real time has passed since the start.
        assertTrue(System.currentTimeMillis() - begun >= 1000);
        assertEquals("Exit", licence.getButton(BUTTON_NEGATIVE).getText());
        // The refusal stopped everything before any fetch, so the store reports no pack locations.
        assertTrue(store(act).getPackLocations().isEmpty()); // refused: nothing fetched
        // Buy finishes the activity and starts a view intent for the app's store page.
        licence.getButton(BUTTON_POSITIVE).performClick(); // Buy
        assertTrue(pumpUntil(act::isFinishing));
        assertEquals("http://market.android.com/details?id=" + act.getPackageName(),
                shadowOf(act).getNextStartedActivity().getDataString());
    }

    @Test
    public void behindLicencePacksDownloadInTurnThenRestart() throws Exception {
        GameActivity act = start().get();
        licenceRefused();
        // Private DownloaderPAD fields are read and set by name, so renaming them breaks these
        // tests.
        Object pad = get(act, "downloader_pad");
        // As the state query's listener does after a passed check:
        Map<String, AssetPackState> states = query(act).getResult().packStates();
        long first = states.get(PACKS.get(0)).totalBytesToDownload();
        // Example: each pack is 307200 bytes, so the total is 614400 and the current pack 307200,
        // as the check's listener would set them.
        field(pad, "total_cnt_of_pack").set(pad, 2);
        field(pad, "mTotalNeedDownload").set(pad, first + states.get(PACKS.get(1)).totalBytesToDownload());
        field(pad, "mTotalNeedDownloadInCurrentPack").set(pad, first);
        // Each list collects every text its view receives from here on, so the assertions check
        // the whole sequence, not just the last value.
        List<String> counter = watch(act, R.id.progressAsText), percent = watch(act, R.id.progressAsPercentage);
        List<String> mb = watch(act, R.id.progressAsFraction), speed = watch(act, R.id.progressAverageSpeed);
        List<String> left = watch(act, R.id.progressTimeRemaining), events = new ArrayList<>();
        store(act).registerListener(s -> events.add(s.name()));
        MediaPlayer sound = sound(act);
        IStateDownload client = (IStateDownload) get(act, "callback_downloader_pad_state");
        // These two calls do what the passed check does before fetching: show the progress UI and
        // set the counter to 0 of 2.
        client.setVisible(true);
        client.updateTextAboutState(0, 2);
        fetchInTurn(pad);

        assertTrue(pumpUntil(act::isFinishing));
        // Three counter texts and six percentage texts, three per pack, fix how often each view is
        // refreshed.
        assertEquals(Arrays.asList("1/2", "2/2", "2/2"), counter);
        assertEquals(Arrays.asList("0%", "100%", "100%", "0%", "100%", "100%"), percent);
        // 307200 / 1048576 = 0.29 MB, shown with two decimals.
        assertEquals(Arrays.asList("0.00 MB / 0.29 MB", "0.29 MB / 0.29 MB"), mb.subList(0, 2));
        // First sample: 0 bytes, so 1 byte/ms (the floor) and 614400 ms left
        assertEquals("0.98 KB/s", speed.get(0));
        // 614400 ms is 614 s, or 10 min 14 s; at the 1 byte/ms floor the speed is 1000 / 1024 =
        // 0.98 KB/s.
        assertEquals("Time remaining: 10:14", left.get(0));
        ProgressBar bar = act.findViewById(R.id.progressBar);
        // 307200 >> 8 = 1200, the bar's range for one pack; a full bar means all of the last
        // pack's bytes arrived.
        assertEquals(307200 >> 8, bar.getMax());
        assertEquals(bar.getMax(), bar.getProgress());
        // One pack at a time
        assertTrue(events.toString(), events.lastIndexOf(PACKS.get(0)) < events.indexOf(PACKS.get(1)));
        assertEquals(2, store(act).getPackLocations().size());
        // The splash sound is released once the download ends, which leaves its player in END.
        assertTrue(pumpUntil(() -> shadowOf(sound).getState() == State.END)); // released
        // The finished activity restarts itself as a new GameActivity.
        assertEquals(GameActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void nextStartWritesMarkerThenInstalledPath() throws Exception {
        System.clearProperty("playstore.updateVersionCode");
        installPacks();
        // Packs present without the marker make the start go through the licence check and pack
        // states again.
        assertTrue(marker().delete()); // packs in place, no marker: what the download leaves
        GameActivity act = start().get();
        licenceRefused();
        // No asset folders were handed to the engine, so the game path was not taken.
        assertFalse(engine(), engine().contains("asset folders"));
        // Behind the check: both packs COMPLETED
        assertTrue(new StatePackAssets(act, BuildConfig.NAME_ASSETS).getPackStates(query(act)));
        // getPackStates wrote the marker on finding both packs completed.
        assertTrue(marker().exists());
        ((IStateDownload) get(act, "callback_downloader_pad_state")).finished();
        assertTrue(act.isFinishing()); // restarts

        // With the marker in place, the second start shows the "Update progress" text and hands
        // both asset folders to the engine.
        assertEquals("Update progress", text(start().get(), R.id.progressAsText));
        assertTrue(engine(), engine().contains("engine: asset folders 2"));
    }

    @Test
    public void missingPackShowsErrorDialog() throws Exception {
        ActivityController<GameActivity> controller = start();
        AlertDialog licence = licenceRefused();
        File pack = new File(System.getProperty("playstore.packs"), PACKS.get(0));
        // The file goes first because File.delete removes only an empty folder.
        new File(pack, PACKS.get(0) + ".dat").delete();
        pack.delete();
        Object pad = get(controller.get(), "downloader_pad");
        fetchInTurn(pad);
        try { // a pack the store lacks fails with -2
            // The error dialog replaces the licence dialog as the latest, so waiting for a
            // different dialog waits for the failure.
            assertTrue(pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != licence));
            AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Error", shadowOf(error).getTitle());
            assertEquals("The requested asset pack is not available.", shadowOf(error).getMessage());
            assertEquals("Try again", error.getButton(BUTTON_NEGATIVE).getText());
            // Exit is the positive button here, while the licence dialog puts Buy on the positive
            // side.
            assertEquals("Exit", error.getButton(BUTTON_POSITIVE).getText());
        } finally {
            // The failed pack is fetched again and again until the screen is left
            controller.pause().stop().destroy();
        }
        // Destroying the screen leaves no watchdog timer and no held wake lock.
        assertNull(get(pad, "watch_dog_timer"));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void packCompletedAgainIsPassedOver() throws Exception {
        ActivityController<GameActivity> controller = start();
        licenceRefused();
        DownloaderPAD pad = (DownloaderPAD) get(controller.get(), "downloader_pad");
        // The first pack is fetched straight from the store, so its state is already COMPLETED
        // when DownloaderPAD is given it.
        Task<AssetPackStates> fetched = store(controller.get()).fetch(PACKS.subList(0, 1));
        assertTrue(pumpUntil(fetched::isComplete));
        AssetPackState done = query(controller.get()).getResult().packStates().get(PACKS.get(0));
        try {
            // The same COMPLETED state given twice advances the pack list once: only the second
            // pack is left and the count stays at 1.
            pad.onStateUpdate(done);
            pad.onStateUpdate(done);
            assertEquals(PACKS.subList(1, 2), get(pad, "mPacksForDownload"));
            assertEquals(1, get(pad, "current_cnt_of_pack"));
        } finally {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void removalDropsMarkerAndOnRequestPacks() throws Exception {
        System.clearProperty("playstore.updateVersionCode");
        installPacks();
        GameActivity act = start().get();
        // false removes only the marker and keeps both packs; true, below, also removes the packs
        // from the store.
        assertTrue(StatePackAssets.removeAllAndAssetFileAboutAllAssetsWasInstalled(act, false));
        assertFalse(marker().exists());
        assertEquals(2, store(act).getPackLocations().size());
        assertTrue(marker().createNewFile());
        assertTrue(StatePackAssets.removeAllAndAssetFileAboutAllAssetsWasInstalled(act, true));
        assertFalse(marker().exists());
        assertTrue(store(act).getPackLocations().isEmpty());
        // With neither marker nor packs, the next start returns to the download path, whose
        // counter text is empty.
        assertEquals("", text(start().get(), R.id.progressAsText)); // the download path once more
    }

    private AlertDialog licenceRefused() throws Exception {
        // Any dialog ends the wait; the message and the Buy button then confirm that it is the
        // licence refusal.
        assertTrue(pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("App is not licensed", shadowOf(dialog).getMessage());
        assertEquals("Buy", dialog.getButton(BUTTON_POSITIVE).getText());
        return dialog;
    }

    /** The step that follows a passed check, with the list DownloaderPAD keeps. */
    private static void fetchInTurn(Object pad) throws Exception {
        // Calls the private install step reflectively with DownloaderPAD's own pending list, as
        // the passed check would.
        Method install = DownloaderPAD.class.getDeclaredMethod("registerListenerAndInstall", List.class);
        install.setAccessible(true);
        install.invoke(pad, get(pad, "mPacksForDownload"));
    }

    private static Task<AssetPackStates> query(GameActivity act) throws Exception {
        Task<AssetPackStates> task = store(act).getPackStates(PACKS);
        // Waits for the store's answer so that callers can read getResult at once.
        assertTrue(pumpUntil(task::isComplete));
        return task;
    }

    private static AssetPackManager store(GameActivity act) {
        return AssetPackManagerFactory.getInstance(act);
    }

    private static MediaPlayer sound(GameActivity act) throws Exception {
        // The splash's MediaPlayer, read from a private field of GameActivity's splashDownloader.
        return (MediaPlayer) get(act.splashDownloader, "mediaPlayer");
    }

    private static File marker() {
        // The marker file that records a completed install; start waits for the licence refusal
        // when it is missing.
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "all_assets_installed");
    }

    private static String text(GameActivity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** Every text the view is given from now on. */
    private static List<String> watch(GameActivity act, int id) {
        final List<String> texts = new ArrayList<>();
        ((TextView) act.findViewById(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) { }
            public void onTextChanged(CharSequence s, int a, int b, int c) { }
            // Records the full text after each change, once per change.
            public void afterTextChanged(Editable s) { texts.add(s.toString()); }
        });
        return texts;
    }

    private static Field field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own class, so fields inherited from a
        // superclass are not found.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner);
    }
}
