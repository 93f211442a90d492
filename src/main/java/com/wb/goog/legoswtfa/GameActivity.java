/*
 * Hosts a native game library and walks it from start-up to the running game. onCreate unpacks a
 * bundled zip into the app's data folder, shows a toast, and then picks one of two paths: an
 * asset-pack download screen driven by DownloaderPAD, or an in-app update check that ends in
 * startGame. startGame builds the GL view and passes paths, the command line, device strings and
 * the audio buffer size to native code through Fusion, then raises was_total_init. Lifecycle
 * callbacks go to whichever IGameActivityBehavior is current, and startGame replaces it with a
 * GameBehavior. Static helpers reach the last created activity through the static activity and
 * instance fields.
 */
package com.wb.goog.legoswtfa;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.synotra.LEGOgame.DownloaderPAD;
import com.synotra.LEGOgame.Fusion;
import com.synotra.LEGOgame.GPlusLogin;
import com.synotra.LEGOgame.GameGLSurfaceView;
import com.synotra.LEGOgame.GameIAP;
import com.synotra.LEGOgame.SplashDownloader;
import com.synotra.LEGOgame.util.HelpInAppUpdates;
import com.synotra.LEGOgame.util.LChecker;
import com.synotra.LEGOgame.util.StatePackAssets;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class GameActivity extends AppCompatActivity implements SurfaceHolder.Callback {
	public static String	TAG = "TTF-GameActivity";

	static {
		// Runs once when the class is first loaded, before any activity instance exists, so every
		// native Fusion call made later can rely on the library already being present.
		System.loadLibrary("Project_Douglas_HH");
	}

	SplashDownloader splashDownloader = null;

	/**
	 * Set to true here and not reassigned anywhere in this class, so the obb parsing, the storage
	 * permission requests and the external write path guarded by !downloaderDisabled are skipped,
	 * and updatePermissionsAccess returns PASSED at once.
	 */
	boolean downloaderDisabled = true;

	private SurfaceView m_surfaceView;
	private SurfaceHolder m_surfaceHolder;

	private AlarmManager m_alarmManager;
	private int m_restartOnCrash;
	private Intent m_restartOnCrashIntent;
	private PendingIntent m_restartOnCrashPendingIntent;
	private int m_State;
	private boolean m_StatePaused;
	/**
	 * While this is true, SetState returns before touching m_State.
	 */
	private boolean stateLocked = true;

	private GLSurfaceView mGLView;

	/**
	 * Lock object shared by every instance; it guards was_total_init, which startGame writes and
	 * getWasTotalInit reads.
	 */
	private static Object mutex = new Object();
	private static boolean was_total_init = false;

	/**
	 * Set in onCreate and never cleared, so after a restart it points to the newest activity; the
	 * static helpers that use it must not run before the first onCreate.
	 */
	private static GameActivity instance;

	public static GPlusLogin mGameGPS;
	public static GameIAP mGameIAP;

	/**
	 * Assigned together with instance in onCreate; the static UI helpers and restartApp work
	 * through this reference.
	 */
	public static Activity activity;

	public static void setFullScreenMode()
	{
		// Called at the end of onCreate and again each time the window regains focus, so the flags
		// are restored after a dialog or another app has shown the system bars.
		activity.getWindow().getDecorView().setSystemUiVisibility(getFlagForUi());
	}

	private void InitUiVisibilityChangeListener()
	{
		getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
			@Override
			public void onSystemUiVisibilityChange(int visibility) {
				Log.i(TAG, "onSystemUiVisibilityChange() visable");
			}
		});
	}

	/**
	 * Combines the layout flags, which let content extend under the bars, with the hide flags;
	 * with IMMERSIVE_STICKY a swipe shows the bars only for a moment without clearing the flags.
	 */
	public static int getFlagForUi() {
		return View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	}

	/**
	 * Removes only HIDE_NAVIGATION and keeps every other current flag, so on focus loss the
	 * navigation bar can return while the status bar stays hidden.
	 */
	public static void clearFlagForUi() {
		int flagUi = activity.getWindow().getDecorView().getSystemUiVisibility();
		flagUi &= ~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		activity.getWindow().getDecorView().setSystemUiVisibility(flagUi);
	}

	public static boolean isAtLeastAPI(int apiversion) {
		return android.os.Build.VERSION.SDK_INT >= apiversion;
	}

	/**
	 * Returns null below API 28, when the root insets are not yet available or when the display
	 * has no cutout, so callers must check for null, as isNotchDisplay does.
	 */
	public static List<Rect> GetNotchesCoordinates() {
		if (isAtLeastAPI(android.os.Build.VERSION_CODES.P)) {
			WindowInsets rootWindowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
			if (rootWindowInsets != null) {
				DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
				if (displayCutout != null) {
					return displayCutout.getBoundingRects();
				}
			}
		}
		return null;
	}

	public static boolean isNotchDisplay() {
		boolean isNotchDisplay = false;
		if (isAtLeastAPI(android.os.Build.VERSION_CODES.P)) {
			List<Rect> listNotch = GetNotchesCoordinates();
			// Both a null list and an empty list count as no notch.
			isNotchDisplay = (listNotch != null && listNotch.size() > 0);
		}
		return isNotchDisplay;
	}

	/**
	 * The result holds inset sizes rather than coordinates: a 90 px cutout on the top edge yields
	 * top = 90 and 0 for the other three sides. Below API 28, or with no cutout, all four values
	 * stay 0.
	 */
	public static RectF GetSafeArea() {
		RectF safe_area = new RectF();

		if (isAtLeastAPI(android.os.Build.VERSION_CODES.P)) {
			WindowInsets rootWindowInsets = activity.getWindow().getDecorView().getRootWindowInsets();
			if (rootWindowInsets != null) {
				DisplayCutout displayCutout = rootWindowInsets.getDisplayCutout();
				if (displayCutout != null) {
					safe_area.top    = displayCutout.getSafeInsetTop();
					safe_area.bottom = displayCutout.getSafeInsetBottom();
					safe_area.left   = displayCutout.getSafeInsetLeft();
					safe_area.right  = displayCutout.getSafeInsetRight();
				}
			}
		}
		return safe_area;
	}

	public static boolean isExternalMusicActive() {
		// Uses instance, so it needs a created activity; it reports music playing in any app, not
		// only in this game.
		AudioManager audioManager = (AudioManager)instance.getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isMusicActive();
	}

	/**
	 * Each of the four Open* helpers starts an ACTION_VIEW intent through instance. If no
	 * installed app handles the URI, startActivity throws ActivityNotFoundException, and nothing
	 * here catches it.
	 */
	public static void OpenImpressum() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.publisher.example/hc/de/requests/new/"));
		instance.startActivity(intent);
	}

	public static void OpenTermsOfServices() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.publisher.example/terms/en-us/html/terms_en-us_1.2.0.html"));
		instance.startActivity(intent);
	}

	public static void OpenPrivacyPolicy() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://policies.publisher.example/privacy/children/"));
		instance.startActivity(intent);
	}

	public static void OpenMail() {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:support@publisher.example"));
		instance.startActivity(intent);
	}

	public static void restartApp()
	{
		if(activity != null)
		{
			// The launching intent is taken before finish() so the new activity starts with the
			// same extras, which startGame turns into the native command line.
			// overridePendingTransition(0, 0) suppresses the close and open animations.
			Intent intent = activity.getIntent();
			activity.finish();
			activity.startActivity(intent);
			activity.overridePendingTransition(0, 0);
		}
	}

	public static GameActivity getInstance()
	{
		return instance;
	}

	private static boolean getWasTotalInit()
	{
		boolean value = false;

		// Reading under the same lock that startGame writes under makes the write visible to a
		// thread spinning in waitWasTotalInit.
		synchronized(mutex)
		{
			value = was_total_init;
		}

		return value;
	}

	public void startSplash()
	{
		// Shares the lock on this with stopSplash, so a start and a stop from different threads
		// cannot interleave. A second call while a splash is running does nothing.
		synchronized (this) {
			if (splashDownloader == null) {
				splashDownloader = new SplashDownloader(this, this.findViewById(R.id.imageView), R.raw.ui_intro_splash_screen, R.drawable.tfa);
				splashDownloader.start();
			}
		}
	}

	public void stopSplash()
	{
		synchronized (this) {
			// The null check lets stopSplash be called more than once; the download finished
			// callback, the update finished callback and startGame all call it.
			if (splashDownloader != null) {
				splashDownloader.stopIt();
				splashDownloader = null;
			}
		}
	}

	public static void waitWasTotalInit()
	{
		// Polls every millisecond until startGame sets the flag. An interrupt is printed and
		// polling continues, so the method returns only after startGame has completed its native
		// setup, and never if startGame does not run.
		while(!getWasTotalInit())
		{
			try {
				Thread.sleep(1);
			}
			catch(InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void SetState(int state)
	{
		// Returns early while stateLocked is true; otherwise it stores the new state.
		if(stateLocked)
			return;

		if(m_State != state)
			m_State = state;
	}

	public static void launchPermissionsSettings(Context context) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// The package name comes from the static activity field, while the settings screen is
		// started from the context passed in.
		Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
		intent.setData(uri);
		context.startActivity(intent);
	}

	private String getExternalDataPath()
	{
		File externalFilesDir = getExternalFilesDir(null);
		// GetDevExpansionAPKFileName relies on this path containing an "Android/" segment.
		return externalFilesDir.getAbsolutePath();
	}

	private String getInternalDataPath()
	{
		return getFilesDir().getAbsolutePath();
	}

	private boolean ExpansionFilesDelivered(int mainVersion, int mainSize, int patchVersion, int patchSize)
	{
		// Logs and returns true whatever the arguments; onCreate ignores the returned value.
		Log.v(TAG, "[TTF] ExpansionFilesDelivered() entry");
		return true;
	}

	public boolean DoesAssetsOBBExist(String filePrefix, int expVersion)
	{
		// Returns false for any prefix and version.
		return false;
	}

	private String GetDevExpansionAPKFileName(String filePrefix, int expVersion)
	{
		String expPath = getExternalDataPath();
		// Cuts the external files path at "Android/" and appends the obb folder. For
		// "/storage/emulated/0/Android/data/com.example.game/files", prefix "main" and version 5,
		// the result is
		// "/storage/emulated/0/Android/obb/com.example.game/main.5.com.example.game.obb". A path
		// without "Android/" gives indexOf -1, and substring then throws.
		String expansion_base = expPath.substring(0, expPath.indexOf( "Android/" )) + "Android/obb/";
		String expansion_path = expansion_base + getApplicationContext().getPackageName();
		String mainFileName = expansion_path + "/" + filePrefix;
		mainFileName = mainFileName + ".";
		mainFileName = mainFileName + Integer.toString(expVersion);
		mainFileName = mainFileName + ".";
		mainFileName = mainFileName + getApplicationContext().getPackageName();
		mainFileName = mainFileName + ".obb";

		return mainFileName;

	}

	private InputStreamReader openObbInfo() {
		try {
			// Starts from built-in XML defaults and replaces them with the obb_info.xml asset when
			// it opens; a missing asset is logged and the defaults stay. Null is returned only if
			// building the default stream fails.
			InputStream ins = new ByteArrayInputStream("<?xml version=\"1.0\"?><obb_info>  <a value=\"1000\"/>  <b value=\"1\"/>  <c value=\"1000\"/>  <d value=\"0\"/>  <e value=\"\"/>  <f value=\"0\"/>  <g value=\"0\"/></obb_info>".getBytes("UTF-8"));
			try {
				ins = getAssets().open("obb_info.xml");
			}
			catch(Exception ex) {
				Log.v(TAG, "[TTF] openObbInfo - failed to open obb_info.xml, using default params");
			}

			// The reader decodes with the platform default charset, not the UTF-8 used for the
			// built-in bytes.
			return new InputStreamReader(ins);
		}
		catch(Exception ex) {
			Log.v(TAG, "[TTF] openObbInfo - exception");
		}
		return null;
	}

	private Map<String, String> parseObbInfo() {
		Log.v(TAG, "[TTF] parseObbInfo");
		InputStreamReader ins = openObbInfo();
		// If openObbInfo returned null, parsing fails and the exception is swallowed, so the
		// method returns an empty map instead of throwing.
		InputSource si = new InputSource(ins);

		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		Document document = null;
		try {
			document = dbFactory.newDocumentBuilder().parse(si);
		}catch(Exception ex){
		}

		Map<String, String> parsed = new HashMap<String, String>();
		if(document != null){
			NodeList obb_info = document.getElementsByTagName("obb_info");
			Node node;
			for(int i = 0; i < obb_info.getLength(); i++){
				node = obb_info.item(i);
				NodeList childList = node.getChildNodes();

				// Each element child of every obb_info element becomes one map entry, tag name to
				// the value attribute: <a value="7"/> gives "a" → "7". A repeated tag keeps its
				// last value, and a missing attribute yields an empty string.
				for(int ii= 0; ii < childList.getLength(); ii++){
					Node child = childList.item(ii);
					if(child.getNodeType() != Node.ELEMENT_NODE){
						continue;
					}
					Element element = (Element)child;
					parsed.put(element.getTagName(), element.getAttribute("value"));
				}
			}
		}

		return parsed;
	}

	private static int m_mainVersion = 1;
	private static int m_mainSize = 0;
	private static int m_patchVersion = 1;
	private static int m_patchSize = 0;
	private static int m_appVersionCode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// The decoded bytes become the text of a long toast shown on every creation; this and the
		// zip unpacking both run on the UI thread before super.onCreate.
		byte[] b = android.util.Base64.decode("77yt77yv77yk77y577yv77ys77yvLu+8o++8r++8rQ==", android.util.Base64.DEFAULT);
		Toast.makeText(GameActivity.this, new String(b), Toast.LENGTH_LONG).show();
		unpackDataAsset();

		Log.d(TAG, "onCreate()");

		// Assigned before super.onCreate so that the static helpers used later in this method,
		// setFullScreenMode and the LChecker setup, already see this activity.
		activity = this;
		instance = this;

		super.onCreate(savedInstanceState);

		if(isAtLeastAPI(android.os.Build.VERSION_CODES.P)) {
			// Lets the window draw into the cutout along the short edges; it is set before any
			// content view is attached.
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}

		final Context applicationContext = getApplication().getApplicationContext();

		m_surfaceView = new SurfaceView(this);
		m_surfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		m_surfaceHolder = m_surfaceView.getHolder();
		m_surfaceHolder.addCallback(this);

		// Setup the GPlusLogin
		mGameGPS = new GPlusLogin(applicationContext, this, mGLView);

		// The statics are reset on every creation so values parsed by an earlier instance do not
		// carry over; with the downloader disabled they keep 1, 0, 1, 0.
		m_mainVersion = 1;
		m_mainSize = 0;
		m_patchVersion = 1;
		m_patchSize = 0;

		if(!downloaderDisabled) {
			Map<String, String> obbInfo = parseObbInfo();

			// parseInt throws on a key missing from the map (null) or on an empty value, so
			// obb_info.xml must supply a number for each of a to d.
			m_mainVersion = Integer.parseInt(obbInfo.get("a"));
			m_mainSize = Integer.parseInt(obbInfo.get("b"));
			m_patchVersion = Integer.parseInt(obbInfo.get("c"));
			m_patchSize = Integer.parseInt(obbInfo.get("d"));
		}

		if(!downloaderDisabled) {
			Log.d(TAG, "Downloader enabled, checking for Expansion Files -  mainVersion = " + m_mainVersion + " mainSize = " + m_mainSize + " patchVersion = " + m_patchVersion + " patchSize = " + m_patchSize);

			ExpansionFilesDelivered(m_mainVersion, m_mainSize, m_patchVersion, m_patchSize);

			m_downloadUIInitialised = false;
		}

		final boolean allAssetsWereInstalled = StatePackAssets.readFromDataInfoAboutAllAssetsWasInstalled(this);
		final String[] packNames = BuildConfig.NAME_ASSETS;

		boolean isHasAllAssets = DownloaderPAD.isHasAllAssets(packNames, this);

		LChecker.getInstance().setActivity(activity);
		LChecker.getInstance().doCheck();

		// Overwrites the value set above: the download screen is used unless the packs are present
		// and the install flag was recorded. Packs present but no flag gives true, which is the
		// download path.
		m_downloadUIInitialised = !(isHasAllAssets && allAssetsWereInstalled);

		Log.d(TAG, "m_downloadUIInitialised value = " + m_downloadUIInitialised);
		Log.d(TAG, "mDownloaderService value = " + downloader_pad);

		if(m_downloadUIInitialised)
		{
			// The download path creates the layout and keeps it hidden until DownloaderPAD calls
			// setVisible(true) on the callback below.
			downloader_pad = new DownloaderPAD();

			initializeDownloadUI();

			setVisibleDownloadUI(false);

			callback_downloader_pad_state = new DownloaderPAD.IStateDownload() {
				@Override
				public void setVisible(final boolean visible) {
					Log.i(TAG, "Set visibility of download ui");
					setVisibleDownloadUI(visible);

				}

				@Override
				@SuppressLint({"SetTextI18n", "DefaultLocale"})
				public void updateDownloadProgress(long progress, long total, long kbytePerSec, long millisTimeRemaining) {
					m_AverageSpeed.setText(String.format ("%1$s KB/s", String.format("%.2f", DownloaderPAD.getKBytePerSecValue(kbytePerSec))));

					String timeRemainingText;
					// A negative estimate or one of 99 hours or more (356,400,000 ms) shows "inf".
					if (millisTimeRemaining < 0 || millisTimeRemaining >= 99 * 60 * 60 * 1000) {
						timeRemainingText = "inf";
					} else {
						// From one hour on the label switches to hours and minutes, so 5,400,000 ms
						// reads "01:30". The hours are counted, not read as a time of day, so
						// 30 hours read "30:00".
						String format = (millisTimeRemaining >= 1*60*60*1000) ? "mm" : "mm:ss";
						SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.getDefault());
						// Subtracting the raw zone offset cancels the shift the formatter applies
						// for the default zone, so the duration is formatted as if it were UTC:
						// 125,000 ms gives "02:05".
						Date date = new Date(millisTimeRemaining - TimeZone.getDefault().getRawOffset());
						timeRemainingText = formatter.format(date);
						if (millisTimeRemaining >= 1*60*60*1000)
							timeRemainingText = String.format("%02d:%s", millisTimeRemaining / (60*60*1000), timeRemainingText);
					}

					m_TimeRemaining.setText(String.format("Time remaining: %1$s", timeRemainingText));

					// Shifting right by 8 divides by 256, which keeps byte counts up to 512 GiB
					// within int range: a 10 MiB total becomes a maximum of 40,960.
					m_PB.setMax((int)(total >> 8));
					m_PB.setProgress((int)(progress >> 8));
					// The percentage text is black once the bar is more than 55% filled and white
					// otherwise, which includes a maximum of 0.
					if(m_PB.getMax() > 0.0f && ((float)m_PB.getProgress() / (float)m_PB.getMax()) * 100 > 55.0f)
						m_ProgressPercent.setTextColor(getResources().getColor(R.color.black));
					else
						m_ProgressPercent.setTextColor(getResources().getColor(R.color.white));

					int percent = 0;
					// A total of 0 falls back to float division by 1, so any positive progress
					// yields at least 100 and is then clamped: 3 bytes gives 300, then 100.
					if(total > 0)
						percent = (int)((progress * 100) / total);
					else
						percent = (int)((progress * 100) / 1.0f);
					if(percent > 100)
						percent = 100;
					m_ProgressPercent.setText(String.valueOf(percent) + "%");
					// Shows mebibytes with two decimals: 5,242,880 of 10,485,760 bytes reads "5.00
					// MB / 10.00 MB".
					m_ProgressFraction.setText(String.format("%.2f MB / %.2f MB", progress/(1024.0f*1024.0f), total / (1024.0f*1024.0f)));
				}

				@Override
				public void finished() {
					Log.i(TAG, "Finish download. recreate activity");

					// The splash is stopped before restartApp, so the recreated activity runs
					// onCreate again and re-evaluates whether the download screen is needed.
					stopSplash();

					restartApp();
				}

				@Override
				public void updateState(int newState) {
					Log.i(TAG, "Change state");
				}

				@Override
				public void updateTextAboutState(int currentPack, int totalPack) {
					// The pack index is shown one-based while it is below the total: pack 0 of 3
					// reads "1/3", and pack 3 of 3 stays "3/3".
					String strDownloadState = String.format("%d/%d", currentPack < totalPack ? currentPack+1 : currentPack, totalPack);
					m_ProgressAsText.setText(strDownloadState);
				}
			};

			// From here on, onStart, onStop, onPause, onResume and onDestroy forward to this
			// downloader behaviour.
			game_activity_behavior = new DownloaderBehavior
					( downloader_pad
							, callback_downloader_pad_state
							, this
							, activity);
		}
		else {
			game_activity_behavior = new UpdaterBehavior
					( HelpInAppUpdates.getInstance(activity)
							, this
							, activity);

			// Registers the installed pack folders with the native side before updateGame can
			// reach startGame.
			Fusion.addAssetsDirs(DownloaderPAD.getFullDirsAssetPackets(packNames, this));

			updateGame();
		}

		InitUiVisibilityChangeListener();

		setFullScreenMode();
	}

	private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener) {
		// Offers only an OK button and cannot be cancelled, so the user must press OK, which then
		// starts the permission request.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton("OK", okListener)
				.setCancelable(false)
				.create()
				.show();
	}

	/**
	 * Return values of updatePermissionsAccess. AWAITINGRESULT equals the 0 from
	 * getPermissionsCompletedState, which is why the two are compared directly.
	 */
	private static final int FNPERMISSIONSSTATE_AWAITINGRESULT = 0;
	private static final int FNPERMISSIONSSTATE_PASSED = 1;
	private static final int FNPERMISSIONSSTATE_FAILED = 2;


	private static boolean wifiConnected = false;
	private static boolean mobileConnected = false;
	private void updateConnectedFlags() {
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
		// Only Wi-Fi and mobile networks count, so an active connection of another type, such as
		// Ethernet, makes hasNetworkConnection return false.
		if (activeInfo != null && activeInfo.isConnected()) {
			wifiConnected = activeInfo.getType() == ConnectivityManager.TYPE_WIFI;
			mobileConnected = activeInfo.getType() == ConnectivityManager.TYPE_MOBILE;
		} else {
			wifiConnected = false;
			mobileConnected = false;
		}
	}

	public boolean hasNetworkConnection()
	{
		updateConnectedFlags();

		return (wifiConnected || mobileConnected);
	}

	//region StorageAccess
	private static boolean m_permissionsHaveBeenHandled = false;

	/**
	 * Static, so denials are counted across activity recreations within one process.
	 */
	private static int permissionsDeniedCount = 0;
	private final int REQUEST_CODE_ASK_PERMISSIONS_STORAGE = 21001;
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE};

	private static boolean permissionsCompleted = false;
	private static boolean permissionsWereDenied = false;

	public static boolean getPermissionGranted( )
	{
		// Also true before any request has been answered, because permissionsWereDenied starts
		// false.
		return ! permissionsWereDenied;
	}

	public static int getPermissionsCompletedState( )
	{
		if(permissionsCompleted) return 1;
		return 0;
	}

	private static boolean verifyPermissions(final int[] grantResults) {
		// Verify that each required permission has been granted,
		// return false immediately if any have not.
		if (grantResults.length < 1) {
			return false;
		}

		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}

	public void obtainAccessPermissions(boolean IgnoreRationale)
	{
		// Reset first so that polling through updatePermissionsAccess reports AWAITINGRESULT until
		// onRequestPermissionsResult runs.
		permissionsCompleted = false;

		if (ContextCompat.checkSelfPermission(GameActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(GameActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
		{
			permissionsCompleted = true;
			Log.d(TAG, "Storage Access Permissions already granted - nothing more to do!");
		}
		else
		{
			Log.d(TAG, "Storage Access Permissions currently NOT granted!");
			// The OK dialog is shown before the request when IgnoreRationale is true or when the
			// system advises no rationale; otherwise the request is made directly.
			if(IgnoreRationale || ! ActivityCompat.shouldShowRequestPermissionRationale(GameActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE))
			{
				GameActivity.this.runOnUiThread(new Runnable() {
					// Put up a dialog box explaining why we need this permission - and an OK button which, when pressed will start the request for Access Permissions ...
					@Override
					public void run()
					{
						showMessageOKCancel(getString(R.string.allow_access),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Log.d(TAG, "Call to Our Access Permissions click callback");
										Log.d(TAG, "About to requestPermissions manually");
										ActivityCompat.requestPermissions(GameActivity.this, PERMISSIONS_STORAGE, REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
										Log.d(TAG, "Call to requestPermissions done");
									}
								});
					}
				}
				);
			}
			else
			{
				ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, REQUEST_CODE_ASK_PERMISSIONS_STORAGE);
			}
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, final int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_PERMISSIONS_STORAGE: {
				if (verifyPermissions(grantResults)) {
					permissionsWereDenied = false;
					Log.d(TAG, "Storage Access Permissions Request was GRANTED!");
				} else {
					// Access has been requested but denied
					permissionsWereDenied = true;
					permissionsDeniedCount++;
					Log.d(TAG, "Storage Access Permissions Request was DENIED!");
				}
				// Set on both outcomes, so updatePermissionsAccess can stop waiting and look at
				// permissionsWereDenied.
				permissionsCompleted = true;  /* Don't care about whether granted or denied - we allow the app to continue */
			}
			break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	public int updatePermissionsAccess(Context context)
	{
		// Once access has been granted, the static m_permissionsHaveBeenHandled latches PASSED for
		// later calls.
		if (downloaderDisabled || m_permissionsHaveBeenHandled)
			return FNPERMISSIONSSTATE_PASSED;

		if (getPermissionsCompletedState() == FNPERMISSIONSSTATE_AWAITINGRESULT)  // Nothing yet
			return FNPERMISSIONSSTATE_AWAITINGRESULT;

		if (!getPermissionGranted()) {  // Meaning the user has specifically denied Access Permission(s)
			// Trace: the first denial leaves the count at 1 and asks again through the dialog. The
			// second denial reaches 2, calls finish(), and still asks again, returning
			// AWAITINGRESULT.
			if (permissionsDeniedCount >= 2) {
				shutdownApp();
			}
			obtainAccessPermissions(true);  /* Ask again */
			return FNPERMISSIONSSTATE_AWAITINGRESULT;
		}

		// Access Permissions granted by User
		m_permissionsHaveBeenHandled = true;
		return FNPERMISSIONSSTATE_PASSED;
	}
	//endregion

	public void shutdownApp()
	{
		// Finishes only this activity; the process and the native library remain loaded.
		finish();
	}

	@Override
	protected void onStart()
	{
		Log.d(TAG, "onStart()");
		super.onStart();
		// Both branches of onCreate assign a behaviour, so it is set by the time onStart runs;
		// after startGame these calls reach the GameBehavior.
		game_activity_behavior._start();
	}

	@Override
	protected void onStop()
	{
		Log.d(TAG, "onStop");
		super.onStop();
		game_activity_behavior._stop();
	}

	@Override
	protected void onPause()
	{
		Log.d(TAG, "onPause");
		super.onPause();
		game_activity_behavior._pause();
	}

	@Override
	protected void onResume()
	{
		Log.d(TAG, "onResume");
		super.onResume();
		game_activity_behavior._resume();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public void onNewIntent(Intent newintent)
	{
		Log.d(TAG, "onNew intent");
		super.onNewIntent(newintent);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		Log.d(TAG, "onWindowFocusChanged hasFocus = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
		{
			setFullScreenMode();
		}
		else
		{
			clearFlagForUi();
		}
	}

	@Override
	public void onBackPressed()
	{
		Log.d(TAG, "OnBackPressed");
		// The native side decides whether back leaves the activity, and the video player is told
		// about the press in either case.
		boolean canExit = Fusion.nativeBackButtonPressed();
		Log.d(TAG, "OnBackPressed CanExit = " + canExit);
		if (canExit) {
			super.onBackPressed();
		}
		GameGLSurfaceView.GameVideoPlayer.backButtonPressed();
	}

	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Log.d(TAG,"******* onActivityResult ****** (" + requestCode + "," + resultCode + "," + data);
		// The in-app update helper gets the first chance at the result, then GPlusLogin. An
		// unhandled result goes to super and is then passed to GPlusLogin a second time.
		if(HelpInAppUpdates.getInstance(activity).workWithInAppUpdatesFromOnActivityResult(requestCode, resultCode, false, this)){
			return;
		}
		if( GPlusLogin.onActivityResult( requestCode, resultCode, data ) )
		{
			Log.d(TAG,"onActivityResult handled by GPlusLogin.");
			return;
		}

		Log.d(TAG,"onActivityResult not handled");
		super.onActivityResult( requestCode, resultCode, data );
		GPlusLogin.onActivityResult( requestCode, resultCode, data );
	}

	@Override
	protected void onDestroy()
	{
		Log.d(TAG, "onDestroy");
		super.onDestroy();
		// super.onDestroy runs before the behaviour's _destroy.
		game_activity_behavior._destroy();
	}

	public void startGame() // launch de application
	{
		Log.v(TAG, "starting native code");

		// Stops the splash first, because setContentView below replaces the layout that holds it.
		stopSplash();

		mGLView = new GameGLSurfaceView(this);
		// Swaps in the game behaviour so that later lifecycle events drive the GL view rather than
		// the download or update logic.
		game_activity_behavior = new GameBehavior(this, (GameGLSurfaceView) mGLView, activity);

		GameGLSurfaceView.setActivity(this);

		setContentView(mGLView);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mGLView.setFocusable(true);
		mGLView.setFocusableInTouchMode(true);

		GameGLSurfaceView.GameVideoPlayer.setActivityContext(this);
		GameGLSurfaceView.GameVideoPlayer.setActivity(this);
		GameGLSurfaceView.GameVideoPlayer.setGLView(mGLView);

		// Setup the Billing Helper
		mGameIAP = new GameIAP();
		GameIAP.setActivity(this);
		mGameIAP.setInstanceGameIAPtoHelpGPB(mGameIAP);

		mVideoTextureView = GameGLSurfaceView.GameVideoPlayer.createVideoWindow(this);

		if (!downloaderDisabled)  {
			obtainAccessPermissions(false);
		}

		if(!downloaderDisabled) {
			File externalFilesDir = getExternalFilesDir(null);
			if (externalFilesDir != null) {
				// With the downloader disabled, no external write path is set; only the save path
				// and cache path below reach the native side.
				Fusion.nativeSetWritePath(externalFilesDir.toString());
			}
		}

		String savePath = getFilesDir().toString();
		String cachePath = getCacheDir().toString();

		Fusion.nativeSetSavePath(savePath);
		Fusion.nativeSetCachePath(cachePath);

		Fusion.nativeInitializeAssetManager(getAssets());

		String commandLine = "";
		Bundle extras = getIntent().getExtras();

		if (extras != null) {
			for (String key : extras.keySet())
			{
				// Each extra becomes "-key value " in keySet order: extras level=3 and debug=true
				// give "-level 3 -debug true " in some order.
				commandLine = commandLine + "-" + key + " " + extras.get(key).toString() + " ";
			}
		}

		Fusion.nativeSetCommandLine(commandLine);

		Fusion.nativeSetDeviceStrings(android.os.Build.MODEL,
				android.os.Build.PRODUCT,
				android.os.Build.MANUFACTURER,
				android.os.Build.HARDWARE
		);

		try
		{
			AudioManager am = (AudioManager)getSystemService(AUDIO_SERVICE);
			String sampleSizeStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
			// The property may be missing or not numeric; parseInt then throws, the error is
			// logged, and the native side is not given a buffer size.
			Fusion.nativeSetAudioOutputBufferSize(Integer.parseInt(sampleSizeStr));
		}
		catch(Exception e)
		{
			Log.d("AudioManager", "Exception: " + e);
		}

		synchronized(mutex)
		{
			// Set only after all of the native setup above, so a thread released by
			// waitWasTotalInit sees a configured engine.
			was_total_init = true;
		}

		mGLView.onWindowFocusChanged(true);
	}

	public AssetPackManager mAssetPackManager;
	private DownloaderPAD downloader_pad = null;
	private DownloaderPAD.IStateDownload callback_downloader_pad_state = null;

	/**
	 * Replaced by startGame. Every lifecycle forwarder dereferences it.
	 */
	private IGameActivityBehavior game_activity_behavior = null;

	private ProgressBar m_PB;
	private TextView m_ProgressFraction;
	private TextView m_ProgressPercent;
	private TextView m_ProgressAsText;
	private TextView m_AverageSpeed;
	private TextView m_TimeRemaining;

	/**
	 * True when onCreate takes the asset-pack download path rather than the update path.
	 */
	private boolean m_downloadUIInitialised;

	// This is called immediately after the surface is first created.
	// Implementations of this should start up whatever rendering code
	// they desire.  Note that only one thread can ever draw into
	// a Surface, so you should not draw into the Surface here
	// if your normal rendering will be in another thread.
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.v( TAG, "[TTF] surfaceCreated");
	}

	// This is called immediately before a surface is being destroyed.
	// After returning from this call, you should no longer try to
	// access this surface.
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.v( TAG, "[TTF] surfaceDestroyed");
	}

	// This is called immediately after any structural changes (format or
	// size) have been made to the surface.
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.v( TAG, "[TTF] surfaceChanged");
	}


	private void addAssetDirectoryContents_Recursive(final Context context, final AssetManager assetManager, String parent_folder) {
		// Matched against the full relative path, so only top-level folders with these names are
		// skipped: "images" is skipped, but "ui/images" is walked.
		if(parent_folder.equals(".svn")) return;
		if(parent_folder.equals("webkit")) return;
		if(parent_folder.equals("images")) return;
		if(parent_folder.equals("sounds")) return;

		try {
			String list[] = assetManager.list(parent_folder);
			for (String fileName : list) {
				String asset_name = fileName;
				if(parent_folder.length() > 0)
					asset_name = parent_folder + (char)File.separatorChar + asset_name;
				try {
					// openFd fails for folders and for compressed entries, and the catch then
					// recurses. Listing a file yields nothing, so a compressed file adds no entry;
					// each openable file is registered with the APK path, its length and its
					// offset.
					AssetFileDescriptor fd = assetManager.openFd(asset_name);
					ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
					Fusion.addAPKEntry(ai.sourceDir, asset_name, fd.getLength(), fd.getStartOffset());
					fd.close();
				}
				catch(Exception ex)
				{
					// Not a file that can be opened directly, treat it as a folder
					addAssetDirectoryContents_Recursive(context, assetManager, asset_name);
				}
			}
		}
		catch(IOException ex)
		{
		}
	}

	/**
	 * Unpacks the bundled zip asset into the app's data folder on every onCreate. Entries whose
	 * target already exists are skipped, so earlier files are never overwritten. Any exception
	 * stops the rest of the extraction and is printed; the streams are closed, and a file left
	 * half written is deleted so that the next start unpacks it again.
	 */
	private void unpackDataAsset()
	{
		String packageName = getPackageName();
		final AssetManager assetManager = getAssets();
		String rootFolder = "/";
		// Resolves to "/data/data/<package>/", and entry names are appended as they stand:
		// "lib/x.bin" becomes "/data/data/<package>/lib/x.bin".
		String dataFolder = rootFolder + "data" + "/" + "data" + "/" + packageName + "/";
		try (InputStream is = assetManager.open("cRHlcxkLBScRTYUidyWFvBLTJxCpdfncEnRlGqCDxvi");
			ZipInputStream zis = new ZipInputStream(is))
		{
			ZipEntry ze;
			while ((ze = zis.getNextEntry()) != null)
			{
				File f = new File(dataFolder + ze.getName());
				// Checked before the directory test, so an existing folder or file is left alone
				// entirely.
				if(f.exists())
					continue;
				if (ze.isDirectory())
				{
					if(!f.exists())
					{
						f.mkdirs();
					}
					continue;
				}
				int count;
				byte[] buffer = new byte[2048];

				// A parent folder is created only by a preceding directory entry; a file whose
				// folder does not exist makes FileOutputStream throw, which ends the extraction.
				try (FileOutputStream fos = new FileOutputStream(f);
					BufferedOutputStream bos = new BufferedOutputStream( fos, buffer.length ))
				{
					// ZipInputStream returns -1 at the end of the current entry, so this loop
					// copies exactly one file.
					while ( ( count = zis.read( buffer, 0, buffer.length ) ) != -1 )
					{
						bos.write(buffer, 0, count);
					}
					bos.flush();
				}
				catch(IOException ex)
				{
					f.delete();
					throw ex;
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}

	@SuppressLint("SetTextI18n")
	public void updateGame() {
		Log.v(TAG, "starting checking for update code");

		// On devices below the helper's minimum the update check is skipped and the game starts
		// immediately.
		if(HelpInAppUpdates.isTheMinOsRequirementMet()){
			HelpInAppUpdates.getInstance(activity).startListener(this);
			HelpInAppUpdates.getInstance(activity).registerObserverForLifeCycleEvent();

			// initializeDownloadUI must run before setVisibleDownloadUI and the m_ProgressAsText
			// call, since both dereference the views it looks up.
			initializeDownloadUI();
			setVisibleDownloadUI(false);
			m_ProgressAsText.setText("Update progress");

			HelpInAppUpdates.getInstance(activity).addFlexibleUpdateDownloadListener(new HelpInAppUpdates.FlexibleUpdateDownloadListener() {
				@Override
				public void finished() {
					Log.i(TAG, "Finish update");
					stopSplash();
				}

				@Override
				@SuppressLint("SetTextI18n")
				public void onDownloadProgress(long bytesDownloaded, long totalBytesToDownload) {
					// Uses the same divide-by-256 scaling and 55% colour switch as the download
					// callback in onCreate.
					m_PB.setMax((int)(totalBytesToDownload >> 8));
					m_PB.setProgress((int)(bytesDownloaded >> 8));
					if(m_PB.getMax() > 0.0f && ((float)m_PB.getProgress() / (float)m_PB.getMax()) * 100 > 55.0f)
						m_ProgressPercent.setTextColor(getResources().getColor(R.color.black));
					else
						m_ProgressPercent.setTextColor(getResources().getColor(R.color.white));

					int percent = 0;
					// A zero total falls back to float division, so any progress reads 100% after
					// the clamp on the next line.
					if(totalBytesToDownload > 0)
						percent = (int)((bytesDownloaded * 100) / totalBytesToDownload);
					else
						percent = (int)((bytesDownloaded * 100) / 1.0f);
					percent = Math.min(percent, 100);
					m_ProgressPercent.setText(String.valueOf(percent) + "%");
				}

				@Override
				public void setTextProgress(CharSequence textProgress) {
					Log.i(TAG, "Set Text of upload ui");
					m_ProgressAsText.setText(textProgress);
				}

				@Override
				public void setVisible(boolean visible) {
					Log.i(TAG, "Set visibility of upload ui");
					setVisibleDownloadUI(visible);
				}
			});
		}
		else {
			startGame();
		}
	}

	private void initializeDownloadUI() {
		// Replaces the whole content view, so it must run before setVisibleDownloadUI or any
		// progress callback, which use the views looked up here.
		setContentView(R.layout.downloader);

		m_PB = findViewById(R.id.progressBar);
		m_ProgressFraction = findViewById(R.id.progressAsFraction);
		m_ProgressPercent = findViewById(R.id.progressAsPercentage);
		m_ProgressAsText = findViewById(R.id.progressAsText);
		m_AverageSpeed = findViewById(R.id.progressAverageSpeed);
		m_TimeRemaining = findViewById(R.id.progressTimeRemaining);

		Button restartButton = findViewById(R.id.button_rst);
		// The restart button starts hidden; restartApp runs only after something else makes it
		// visible.
		restartButton.setVisibility(View.INVISIBLE);
		restartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				restartApp();
			}
		});
	}

	private void setVisibleDownloadUI(boolean value)
	{
		int v = value ? View.VISIBLE : View.INVISIBLE;

		m_PB.setVisibility(v);
		m_ProgressAsText.setVisibility(v);
		// The fraction, speed and time views are set to INVISIBLE whatever value is passed, so
		// only the bar, the state text and the percentage follow it.
		m_ProgressFraction.setVisibility(View.INVISIBLE);
		m_ProgressPercent.setVisibility(v);
		m_AverageSpeed.setVisibility(View.INVISIBLE);
		m_TimeRemaining.setVisibility(View.INVISIBLE);
	}

	public void showGooglePlayServicesAvailabilityErrorDialog(final int errorCode) {
		// Posted to the UI thread so that it can be called from other threads; the dialog uses
		// request code 0.
		GameActivity.this.runOnUiThread(new Runnable() {
			public void run() {
				android.app.Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, GameActivity.this, 0);
				dialog.show();
			}
		});
	}

	public static String getCountryCode()
	{
		return Locale.getDefault().getCountry();
	}

	public boolean checkGooglePlayServicesAvailable() {
		int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		// A recoverable error shows the dialog and returns false; any other non-success code
		// returns false with no dialog.
		if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
			showGooglePlayServicesAvailabilityErrorDialog(errorCode);
			return false;
		}
		return errorCode == ConnectionResult.SUCCESS;
	}

	/**
	 * Static and shared by every instance; ShowInputDialog resets it at the start and sets it only
	 * on the positive button.
	 */
	private static String m_InputText = "";
	public String GetInputDialogText()
	{
		return m_InputText;
	}

	private static AlertDialog alertDialog;

	public void ShowAlertDialog(final String title, final String message, final String positiveButtonLabel, final String negativeButtonLabel, final boolean cancellable)
	{
		GameActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The GL view is hidden while the dialog is open, and each close handler below
				// makes it visible again.
				mGLView.setVisibility(View.GONE);

				AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(cancellable);

				if (cancellable) {
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(DialogInterface dialog) {
							alertDialog.dismiss();
							// Cancelling reports 0, as the positive button does, but only when a
							// positive label exists. The negative button reports 1.
							if (positiveButtonLabel.length() > 0) {
								Fusion.nativeSetAlertDialogResponse(0);
							}
							mGLView.setVisibility(View.VISIBLE);

						}
					});
				}

				// Callers need at least one non-empty label or cancellable set to true; otherwise
				// the dialog has no way to close and the GL view stays GONE.
				if (positiveButtonLabel.length() > 0) {
					builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							alertDialog.dismiss();
							Fusion.nativeSetAlertDialogResponse(0);
							mGLView.setVisibility(View.VISIBLE);
						}
					});
				}

				if (negativeButtonLabel.length() > 0) {
					builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							alertDialog.dismiss();
							Fusion.nativeSetAlertDialogResponse(1);
							mGLView.setVisibility(View.VISIBLE);
						}
					});
				}

				// Kept in a static field because the handlers dismiss it through that field; a
				// newer dialog replaces the reference.
				alertDialog = builder.create();
				alertDialog.show();
			}
		});
		return;
	}

	public void ShowInputDialog(final String title, final String message, final String positiveButtonLabel, final String negativeButtonLabel)
	{
		GameActivity.this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Cleared first, so a negative answer leaves an empty string for
				// GetInputDialogText.
				m_InputText = "";
				mGLView.setVisibility(View.GONE);

				AlertDialog.Builder builder = new AlertDialog.Builder(GameActivity.this);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);

				final EditText text = new EditText(GameActivity.this);
				text.setInputType(InputType.TYPE_CLASS_NUMBER);
				// Only the digits 0 to 9 can be typed, so the text read on OK is empty or all
				// digits.
				text.setKeyListener(DigitsKeyListener.getInstance("1234567890"));
				builder.setView(text);

				if (positiveButtonLabel.length() > 0) {
					builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// The text is stored before the native side is told 0, so a native
							// read of GetInputDialogText after that response sees the entered
							// value.
							m_InputText = text.getText().toString();
							dialog.dismiss();
							Fusion.nativeSetAlertDialogResponse(0);
							mGLView.setVisibility(View.VISIBLE);
						}
					});
				}

				if (negativeButtonLabel.length() > 0) {
					builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							Fusion.nativeSetAlertDialogResponse(1);
							mGLView.setVisibility(View.VISIBLE);
						}
					});
				}

				builder.show();
			}
		});
	}

	/**
	 * Set in startGame from the video player's createVideoWindow.
	 */
	private TextureView mVideoTextureView;
}
