package com.wb.goog.legoswtfa;

import android.app.Activity;

import com.synotra.LEGOgame.DownloaderPAD;

/**
 * The asset packs are missing: the splash shows while DownloaderPAD fetches them.
 */
public class DownloaderBehavior implements IGameActivityBehavior {

	private DownloaderPAD downloaderPAD;
	private DownloaderPAD.IStateDownload callback;
	private GameActivity gameActivity;
	private Activity activity;
	private boolean downloadStarted = false;

	public DownloaderBehavior(DownloaderPAD downloaderPAD, DownloaderPAD.IStateDownload callback, GameActivity gameActivity, Activity activity)
	{
		this.downloaderPAD = downloaderPAD;
		this.callback = callback;
		this.gameActivity = gameActivity;
		this.activity = activity;
	}

	@Override
	public void _start() {
		gameActivity.startSplash();
		// onStart runs again after every stop, but the download is started only once.
		if (!downloadStarted) {
			downloadStarted = true;
			downloaderPAD.startDownload(BuildConfig.NAME_ASSETS, callback, activity);
		}
	}

	@Override
	public void _stop() {
	}

	@Override
	public void _pause() {
	}

	@Override
	public void _resume() {
		downloaderPAD.resumeDownload();
	}

	@Override
	public void _destroy() {
		if (downloadStarted) {
			downloaderPAD.stopDownload();
		}
		gameActivity.stopSplash();
	}
}
