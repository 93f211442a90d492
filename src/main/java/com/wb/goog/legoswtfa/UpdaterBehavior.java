/*
 * Lifecycle behaviour for the update-check stage: the splash is shown on start and stopped on
 * destroy, and the other calls do nothing.
 */
package com.wb.goog.legoswtfa;

import android.app.Activity;

import com.synotra.LEGOgame.util.HelpInAppUpdates;

/**
 * The update check runs before the game: the splash shows meanwhile.
 */
public class UpdaterBehavior implements IGameActivityBehavior {

	private GameActivity gameActivity;

	public UpdaterBehavior(HelpInAppUpdates helpInAppUpdates, GameActivity gameActivity, Activity activity)
	{
		this.gameActivity = gameActivity;
	}

	@Override
	public void _start() {
		// Runs on every start, not only the first.
		gameActivity.startSplash();
	}

	@Override
	public void _stop() {
	}

	@Override
	public void _pause() {
	}

	@Override
	public void _resume() {
	}

	@Override
	public void _destroy() {
		gameActivity.stopSplash();
	}
}
