package com.wb.goog.legoswtfa;

import android.content.Intent;
import android.os.Looper;

import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.synotra.LEGOgame.DownloaderPAD;
import com.synotra.LEGOgame.util.StatePackAssets;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared set-up: a Play store folder holding the game's packs, the engine stand-in's lines, and
 * the main looper run while real time passes (the app's own threads sleep and wait for real).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ByteArrayOutputStream engineOut = new ByteArrayOutputStream();
    private PrintStream originalOut;

    @Before
    public void setUpHost() throws Exception {
        originalOut = System.out;
        System.setOut(new PrintStream(engineOut, true));
        File store = temp.newFolder("store");
        for (String pack : BuildConfig.NAME_ASSETS) {
            File dir = new File(store, pack);
            dir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(dir, pack + ".dat"))) {
                out.write(new byte[300 * 1024]);
            }
        }
        System.setProperty("playstore.packs", store.getAbsolutePath());
    }

    @After
    public void tearDownHost() {
        System.setOut(originalOut);
        System.clearProperty("playstore.packs");
    }

    /** What the engine stand-in has printed so far. */
    protected String engine() {
        return engineOut.toString();
    }

    /** Runs the main looper for about ms of real time. */
    protected static void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main looper until the condition holds or 10 s have passed. */
    protected static boolean pumpUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call() && System.currentTimeMillis() < end) {
            pump(10);
        }
        return condition.call();
    }

    /** Calls as the engine does, from its own thread, while the main looper runs. */
    protected static <T> T onEngineThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread engine = new Thread(task, "engine");
        engine.start();
        while (engine.isAlive()) {
            pump(10);
        }
        pump(10);
        return task.get();
    }

    /** The packs installed and the marker written, as a completed earlier install leaves them. */
    protected void installPacks() throws Exception {
        AssetPackManagerFactory.getInstance(RuntimeEnvironment.getApplication()).fetch(Arrays.asList(BuildConfig.NAME_ASSETS));
        pumpUntil(() -> AssetPackManagerFactory.getInstance(RuntimeEnvironment.getApplication()).getPackLocations().size() == BuildConfig.NAME_ASSETS.length);
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "all_assets_installed").createNewFile();
    }

    /**
     * Starts as the launcher does. Where the packs are missing it returns once the licence check
     * has refused, so that no answer of this start lands in a later test.
     */
    protected static ActivityController<GameActivity> start(Intent intent) throws Exception {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, intent).setup();
        GameActivity activity = controller.get();
        if (!StatePackAssets.readFromDataInfoAboutAllAssetsWasInstalled(activity) || !DownloaderPAD.isHasAllAssets(BuildConfig.NAME_ASSETS, activity)) {
            pumpUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        }
        return controller;
    }

    protected static ActivityController<GameActivity> start() throws Exception {
        return start(new Intent(Intent.ACTION_MAIN).setClassName("com.wb.goog.legoswtfa", GameActivity.class.getName()));
    }

    /** Starts the game with the packs installed and no update offered; the game view is the content. */
    protected ActivityController<GameActivity> startGame(Intent intent) throws Exception {
        installPacks();
        ActivityController<GameActivity> controller = start(intent);
        pumpUntil(() -> GameActivity.getInstance().findViewById(R.id.progressBar) == null);
        return controller;
    }
}
