/*
 * Tests of GameActivity's start-up and lifecycle. With the packs in place (startGame), the game
 * lays its GL surface over a hidden TextureView and hands the engine its paths, command line and
 * device model. Without the packs (start), it stays on the download screen that SplashDownloader
 * runs, and destroying the activity ends that downloader. The back button, the restart button and
 * shutdownApp are each checked to finish the activity.
 */
package com.wb.goog.legoswtfa;

import android.content.Intent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.synotra.LEGOgame.GameGLSurfaceView;
import com.synotra.LEGOgame.SplashDownloader;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GameStartTest extends AppTestBase {

    /**
     * An explicit intent to GameActivity, so tests can add extras before starting it.
     */
    private static Intent launch() {
        return new Intent(Intent.ACTION_MAIN).setClassName("com.wb.goog.legoswtfa", GameActivity.class.getName());
    }

    @Test
    public void gameStartsWithThePathsCommandLineAndDeviceStrings() throws Exception {
        // Intent extras become the engine's command line: "level" 3 turns into "-level 3 ",
        // trailing space included, as checked below.
        GameActivity activity = startGame(launch().putExtra("level", 3)).get();

        GameActivity.waitWasTotalInit();
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof GameGLSurfaceView);
        assertTrue(content.getChildAt(1) instanceof TextureView);
        // The TextureView is in place from the start but stays invisible.
        assertEquals(View.INVISIBLE, content.getChildAt(1).getVisibility());
        // FLAG_KEEP_SCREEN_ON is set on the window, so the screen does not dim while playing.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        String engine = engine();
        assertTrue(engine, engine.contains("engine: save path [" + activity.getFilesDir() + "]"));
        assertTrue(engine, engine.contains("engine: cache path [" + activity.getCacheDir() + "]"));
        assertTrue(engine, engine.contains("engine: asset manager received"));
        assertTrue(engine, engine.contains("engine: command line [-level 3 ]"));
        assertTrue(engine, engine.contains("engine: device model [" + android.os.Build.MODEL + "]"));
        assertTrue(engine, engine.contains("engine: asset folders 2"));
    }

    @Test
    public void backLeavesWhenTheEngineLetsItOnTheDownloadScreenAndInTheGame() throws Exception {
        GameActivity download = start().get();
        // On the download screen, back asks the engine whether leaving is allowed, and the
        // activity finishes when the answer is yes.
        download.onBackPressed();
        assertTrue(engine().contains("engine: back pressed, may leave"));
        assertTrue(download.isFinishing());

        GameActivity game = startGame(launch()).get();
        game.onBackPressed();
        assertTrue(game.isFinishing());
    }

    @Test
    public void lifecycleGoesToTheDownloadWhileThePacksAreMissing() throws Exception {
        ActivityController<GameActivity> controller = start();
        SplashDownloader splash = controller.get().splashDownloader;
        assertTrue(splash.isAlive());
        // Destroying the activity stops the downloader thread and clears the field, so no download
        // thread outlives the activity.
        controller.pause().stop().destroy();
        assertFalse(splash.isAlive());
        assertNull(controller.get().splashDownloader);
    }

    @Test
    public void restartRelaunchesTheSameIntentAndShutdownFinishes() throws Exception {
        GameActivity activity = start(launch().putExtra("level", 3)).get();
        // The restart button finishes this activity and starts a new one with the same intent, so
        // the "level" extra 3 is kept.
        activity.findViewById(R.id.button_rst).performClick();
        assertTrue(activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(3, next.getIntExtra("level", 0));
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());

        GameActivity game = startGame(launch()).get();
        // shutdownApp also finishes the activity from inside a running game.
        game.shutdownApp();
        assertTrue(game.isFinishing());
    }
}
