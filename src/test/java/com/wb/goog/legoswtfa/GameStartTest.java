package com.wb.goog.legoswtfa;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.synotra.LEGOgame.GameGLSurfaceView;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class GameStartTest extends AppTestBase {

    @Test
    public void gameStartsWithThePathsCommandLineAndDeviceStrings() throws Exception {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.wb.goog.legoswtfa", GameActivity.class.getName())
                .putExtra("level", 3);
        ActivityController<GameActivity> controller = startGame(intent);
        GameActivity activity = controller.get();

        GameActivity.waitWasTotalInit();
        View content = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(content instanceof GameGLSurfaceView);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        String engine = engine();
        assertTrue(engine, engine.contains("engine: save path [" + activity.getFilesDir() + "]"));
        assertTrue(engine, engine.contains("engine: cache path [" + activity.getCacheDir() + "]"));
        assertTrue(engine, engine.contains("engine: asset manager received"));
        assertTrue(engine, engine.contains("engine: command line [-level 3 ]"));
        assertTrue(engine, engine.contains("engine: device model [" + android.os.Build.MODEL + "]"));
        assertTrue(engine, engine.contains("engine: asset folders 2"));
    }
}
