package com.wb.goog.legoswtfa;

import android.app.Activity;

import com.synotra.LEGOgame.GPlusLogin;
import com.synotra.LEGOgame.GameGLSurfaceView;
import com.synotra.LEGOgame.util.LChecker;

/**
 * The game runs: the GL view pauses and resumes with the activity.
 */
public class GameBehavior implements IGameActivityBehavior {

	private GameGLSurfaceView glView;

	public GameBehavior(GameActivity gameActivity, GameGLSurfaceView glView, Activity activity)
	{
		this.glView = glView;
	}

	@Override
	public void _start() {
	}

	@Override
	public void _stop() {
	}

	@Override
	public void _pause() {
		glView.onPause();
	}

	@Override
	public void _resume() {
		glView.onResume();
		// Signs in again without a screen while an account is kept.
		GPlusLogin.onResume();
	}

	@Override
	public void _destroy() {
		LChecker.getInstance().onDestroy();
	}
}
