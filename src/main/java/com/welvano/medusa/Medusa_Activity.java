/*
 * Drives a camera-based fingerprint scanner: it opens a camera with torch, zoom and exposure
 * settings, feeds preview frames to a FingerprintEngine and launches a ScanTask when conditions
 * allow. onCreate builds the engine and loads the template, onResume rebuilds the views, and
 * surfaceChanged opens the camera through startCamera. Frames then alternate with autofocus:
 * previewCallback stores a frame and requests focus, autoFocusCallback re-arms the buffered
 * callback, and the next frame decides whether to scan. Pausing or losing window focus cancels the
 * task and marks the engine inactive. Shared preferences carry settings, exposure limits and the
 * EULA flag.
 */
package com.welvano.medusa;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.welvano.medusa.compat.CompatLayout;
import com.tapfortap.y;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@TargetApi(9)
public class Medusa_Activity extends Activity implements SurfaceHolder.Callback {

	/**
	 * Chooses which facing camera findCameraId picks, and only when true does startCamera apply
	 * focus, torch, zoom and exposure settings.
	 */
	private static boolean useBackCamera = true;

	/**
	 * When true, two focus cycles are needed per scan: the first focused frame sets scanPending
	 * and the second launches ScanTask. onResume overwrites it from the blnDoubleFocus preference.
	 */
	static boolean doubleFocus = true;

	protected Camera camera;
	protected SurfaceView previewView;
	private SurfaceView processView;
	protected SurfaceHolder previewHolder;
	SurfaceHolder processHolder;

	private LinearLayout rootLayout;

	TextView statusText;
	TextView resultText;

	ProgressBar progressBar;

	int surfaceWidth;
	int surfaceHeight;

	MediaPlayer mediaPlayer;

	boolean paused = false;

	private boolean scanEnabled = true;
	private final boolean cameraReady = true;
	private final boolean autoExposure = true;

	boolean soundEnabled = true;
	boolean voiceEnabled = true;
	boolean eulaAccepted = false;
	/**
	 * Lock mode from the blnMustLock preference; it blocks the menu key's settings entry and makes
	 * focus loss close system dialogs.
	 */
	boolean mustLock = false;

	private boolean clearPreferences = false;
	private SharedPreferences preferences;
	SharedPreferences.Editor editor;
	private String eulaKeyPrefix = "eula_";

	Button saveTemplateButton;
	Button saveImageButton;
	private Button optionsButton;

	private ScanState acquireState;

	private int cameraId = -1;

	private final int zoomTarget = 300;

	private com.google.ads.h adHelper;

	private int previewWidth;
	private int previewHeight;

	ScanTask scanTask;
	boolean processing = false;
	boolean pictureBusy = false;

	/**
	 * Value handed to the camera; startCamera clamps it into [minExposure, maxExposure] read from
	 * the device, and onResume reloads it from the ExposureCompensation preference.
	 */
	private int exposureCompensation = 0;
	private int minExposure = -12;
	private int maxExposure = 12;

	private boolean surfaceReady = false;
	/**
	 * True after a new preview starts, so the next frame triggers the first autofocus instead of a
	 * scan.
	 */
	boolean awaitingFocus = true;

	/**
	 * Set by autoFocusCallback and consumed by the next frame, so each focus cycle is judged by
	 * one frame only.
	 */
	boolean focusDone = false;
	boolean scanPending = false;

	private final boolean debugMode = false;
	private final boolean flashSupported = true;
	private final boolean landscapeMode = true;
	private final boolean lowMemoryMode = false;
	private final boolean sensorReady = true;

	private final long requiredMemory = 23 * 1024 * 1024;
	private final long memoryCheckInterval = 9;

	FingerprintEngine scanner;

	TelephonyManager telephonyManager;

	/**
	 * On devices whose manufacturer matches below, the torch is switched through
	 * MotorolaFlashController and param is left unchanged. Elsewhere "torch" (continuous light) is
	 * preferred, and "on" is the fallback; a camera without flash keeps its flash mode.
	 */
	private void enableTorch(Camera.Parameters param) {

		if (Build.MANUFACTURER.toLowerCase().contains("motorola")) {
			try {
				MotorolaFlashController flashController = new MotorolaFlashController();
				flashController.setTorch(true);
			} catch (Exception e) {
			}
			;
		} else if (param.getSupportedFlashModes() != null) {
			if (param.getSupportedFlashModes().contains("torch")) {
				param.setFlashMode("torch");
			} else {
				param.setFlashMode("on");
			}
		}
	}

	/**
	 * Runs after every autofocus whatever success is, and hands scanner.frameBuffer back to the
	 * camera so the next preview frame reaches previewCallback.
	 */
	Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera focusCamera) {
			focusDone = true;
			if (camera != null) {
				camera.addCallbackBuffer(scanner.frameBuffer);
				camera.setPreviewCallbackWithBuffer(previewCallback);
			}
		}
	};

	/**
	 * Opens the camera, configures it and sizes both surfaces. The memory check runs only on the
	 * first call; after that, scanner.memoryReserved skips it.
	 */
	@SuppressLint("NewApi")
	private void startCamera() {

		boolean memoryOk = true;

		PackageInfo packageInfo = getAppPackageInfo();
		// The flag key changes with versionCode, for example "eula_" + 12 gives "eula_12". After
		// an update, EulaChecker stores an older acceptance under that key.
		String eulaKey = this.eulaKeyPrefix + packageInfo.versionCode;
		this.eulaAccepted = this.preferences.getBoolean(eulaKey, false);

		// Camera.open throws while the camera is still held, so any earlier instance is released
		// first.
		if (camera != null) {
			camera.release();
			camera = null;
		}

		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			Toast.makeText(this, "No camera on this device", Toast.LENGTH_LONG).show();
		} else {
			cameraId = findCameraId();
			if (cameraId < 0) {
				Toast.makeText(this, "No camera found.", Toast.LENGTH_LONG).show();
			} else {
				try {
					camera = Camera.open(cameraId);
					camera.setPreviewDisplay(previewHolder);
					Camera.Parameters param = camera.getParameters();
					param.setPreviewFormat(ImageFormat.NV21);

					if (useBackCamera) {
						if (Build.VERSION.SDK_INT >= 9) {
							param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						} else {
							param.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
						}

						enableTorch(param);

						setZoomLevel(param);

						param.set("iso", "auto");

						// Clamp the stored value to the device range; for example a stored -12 on
						// a device reporting -6..6 becomes -6.
						minExposure = param.getMinExposureCompensation();
						maxExposure = param.getMaxExposureCompensation();
						if (minExposure > exposureCompensation)
							exposureCompensation = minExposure;
						if (maxExposure < exposureCompensation)
							exposureCompensation = maxExposure;
						editor.putInt("ExposureCompensationMin", minExposure);
						editor.putInt("ExposureCompensationMax", maxExposure);
						editor.commit();

						param.setExposureCompensation(exposureCompensation);
					}

					// These sizes are not set on the parameters; they only shape the views and the
					// engine's memory check.
					previewWidth = 640;
					previewHeight = 480;

					ViewGroup.LayoutParams previewLayoutParams = previewView.getLayoutParams();
					// Height is stretched by 640/480 to match the 90-degree display rotation set
					// in surfaceChanged, so a 480-pixel-wide view becomes 640 tall.
					previewLayoutParams.height = previewLayoutParams.width * previewWidth / previewHeight;
					previewView.setLayoutParams(previewLayoutParams);

					ViewGroup.LayoutParams processLayoutParams = processView.getLayoutParams();
					processLayoutParams.width = previewLayoutParams.width;
					processLayoutParams.height = previewLayoutParams.height;

					// The preview view's size is what checkMemory receives as the surface size.
					surfaceWidth = previewLayoutParams.width;
					surfaceHeight = previewLayoutParams.height;

					boolean engineReady;

					if (!scanner.memoryReserved) {
						ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
						ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
						activityManager.getMemoryInfo(mi);

						// Figures are logged in megabytes as bytes / 1E06 rounded, so 52,400,000
						// bytes gives "52".
						Map<String, String> memoryFlurry = new HashMap<String, String>();
						memoryFlurry.put("Memory Available", String.format("%.0f", mi.availMem / 1E06F));
						memoryFlurry.put("Memory Low", Boolean.toString(mi.lowMemory));
						memoryFlurry.put("Memory Threshold", String.format("%.0f", mi.threshold / 1E06F));
						memoryFlurry.put("Memory Needed", String.format("%.0f", 26287800L / 1E06F));
						memoryFlurry.put("Memory Free", String.format("%.0f", Runtime.getRuntime().freeMemory() / 1E06F));
						memoryFlurry.put("Memory Total", String.format("%.0f", Runtime.getRuntime().totalMemory() / 1E06F));
						memoryFlurry.put("Memory Max", String.format("%.0f", Runtime.getRuntime().maxMemory() / 1E06F));
						FlurryAgent.logEvent("Phone Memory", memoryFlurry);

						// Either this system figure or the engine's own check failing shows the
						// dialog, whose button finishes the activity.
						memoryOk = (mi.availMem >= 26287800L);

						engineReady = scanner.checkMemory(previewWidth, previewHeight, surfaceWidth, surfaceHeight);

						if ((!engineReady) || (!memoryOk)) {

							String message = "This phone does not have enough memory for this App.";
							message += "\n\nMemory Needed = " + String.format("%.0f", 26287800L / 1E06F) + " MB";
							message += "\nMemory Available = " + String.format("%.0f", mi.availMem / 1E06F) + " MB";
							message += "\n\nYou might consider to uninstall or stop other Apps to free up some memory.";

							AlertDialog dialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.app_name).setMessage(message).setPositiveButton("Understood", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							}).create();
							dialog.show();
						}
					} else {
						engineReady = true;
					}

					// Only the engine's own check sets this flag; memoryOk affects only the
					// dialog. Once the flag is true, later calls skip the check.
					scanner.memoryReserved = engineReady;

					// The configured parameters reach the camera only when eulaAccepted is true.
					// Otherwise the device defaults stay in effect.
					if (this.eulaAccepted)
						camera.setParameters(param);

					// The one-shot callback takes the first frame; with awaitingFocus true it
					// stores that frame and starts the autofocus that drives the buffered loop.
					awaitingFocus = true;
					focusDone = false;
					scanPending = false;
					camera.setOneShotPreviewCallback(previewCallback);

				} catch (Exception ex) {
					// A camera that fails to open or configure is released, so the next surface
					// change tries again.
					if (camera != null) {
						camera.release();
						camera = null;
					}
					Toast.makeText(this, "Camera could not be started.", Toast.LENGTH_LONG).show();
				}

			}
		}

	}

	/**
	 * Zoom ratios are in hundredths, so 100 is 1x and zoomTarget 300 aims for about 3x.
	 */
	private void setZoomLevel(Camera.Parameters param) {
		int maxZoom = param.getMaxZoom();
		if (param.isZoomSupported()) {
			List<Integer> zoomRatios = param.getZoomRatios();
			// The ratio list is trusted only when it has one entry per zoom step (maxZoom + 1);
			// otherwise maximum zoom is used.
			if (zoomRatios.size() == maxZoom + 1) {
				// Pick the zoom step whose ratio (in 1/100 units) is closest to the target
				int closestZoom = 0;
				int diff = 100000;
				for (int i = 0; i <= maxZoom; i++) {
					int currentZoom = zoomRatios.get(i);
					int currentDiff = Math.abs(currentZoom - this.zoomTarget);
					if (currentDiff < diff) {
						closestZoom = i;
						diff = currentDiff;
					}
				}
				// Index 0 is 1x, so it is swapped for maximum zoom. With ratios [100, 200, 400]
				// the diffs are 200, 100, 100 and strict less-than keeps index 1; with [100, 500]
				// the tie keeps index 0, which becomes maxZoom 1.
				if (closestZoom == 0)
					closestZoom = maxZoom;
				param.setZoom(closestZoom);
			} else {
				param.setZoom(maxZoom);
			}
		} else {
			// finish() returns at once, so startCamera goes on configuring the camera before the
			// activity closes.
			Toast.makeText(getApplicationContext(), "This App needs to use the Zoom, which is not available on this phone", Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean openSettings = false;

		// Only the menu key can open settings, and not while mustLock is set.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			openSettings = !mustLock;
		}

		if (openSettings)
			openSettings();

		boolean forceHome = preferences.getBoolean("settingHome", false);
		boolean mustLock = preferences.getBoolean("blnMustLock", false);
		String defaultHomePackage = preferences.getString("defaultHomePackage", "");

		PackageManager pm = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
		String homePackage = resolveInfo.activityInfo.packageName;
		String homeLabel = (String) pm.getApplicationLabel(resolveInfo.activityInfo.applicationInfo);

		return false;
	}

	/**
	 * Switches off the torch that enableTorch turned on through MotorolaFlashController on
	 * matching devices.
	 */
	private void disableMotorolaTorch() {

		if (Build.MANUFACTURER.toLowerCase().contains("motorola")) {
			try {
				MotorolaFlashController flashController = new MotorolaFlashController();
				flashController.setTorch(false);
			} catch (Exception e) {
			}
			;
		}
	}

	/**
	 * When useBackCamera is true, this returns the first back-facing camera; otherwise it returns
	 * the first front-facing one. It returns -1 when none matches, and startCamera reports that
	 * case.
	 */
	private int findCameraId() {

		int id = -1;
		int n = Camera.getNumberOfCameras();
		for (int i = 0; i < n; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			Camera.getCameraInfo(i, info);

			if (Medusa_Activity.useBackCamera) {
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
					id = i;
					break;
				}
			} else {
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					id = i;
					break;
				}
			}
		}
		return id;
	}

	@Override
	protected void onPause() {

		paused = true;

		// Cancelling the task and marking the engine inactive keeps any new scan from starting
		// while paused.
		if (scanTask != null) {
			scanTask.cancel(true);
		}

		if (scanner != null) {
			scanner.inactive = true;
			scanner.matchPending = false;
		}

		processing = false;

		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}

		// The preview callback is cleared before release so no frame is delivered for a released
		// camera.
		if (camera != null) {
			surfaceReady = false;
			camera.stopPreview();
			camera.setPreviewCallback(null);
			camera.lock();
			camera.release();
			camera = null;

			disableMotorolaTorch();
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}

			// onResume looks these up again after setContentView, so dropping them here is
			// covered.
			previewHolder = null;
			previewView = null;
		}

		if (adHelper != null) {
			adHelper.a();
		}

		super.onPause();
	}

	@Override
	@SuppressLint("NewApi")
	protected void onResume() {
		super.onResume();

		paused = false;

		// The task here is only a placeholder; previewCallback replaces it with a new ScanTask
		// before each scan.
		if (scanTask == null) {
			scanTask = new ScanTask(this);
		}
		scanTask.cancel(false);

		if (scanner != null) {
			scanner.inactive = false;
		}

		// setContentView rebuilds every view, so each reference below is looked up anew on each
		// resume.
		setContentView(R.layout.medusa_activity);

		// The template is cleared and reloaded, then the flag is reset so this runs once per
		// request.
		if (preferences.getBoolean("blnTemplateCleared", false)) {
			scanner.clearTemplate(getApplicationContext());
			scanner.loadTemplate(getApplicationContext());

			editor.putBoolean("blnTemplateCleared", false);
			editor.commit();
		}

		soundEnabled = preferences.getBoolean("blnSound", true);
		voiceEnabled = preferences.getBoolean("blnVoice", true);
		doubleFocus = preferences.getBoolean("blnDoubleFocus", Medusa_Activity.doubleFocus);

		mustLock = preferences.getBoolean("blnMustLock", false);

		saveImageButton = (Button) findViewById(R.id.btnSaveImage);
		saveTemplateButton = (Button) findViewById(R.id.btnSaveTemplate);
		optionsButton = (Button) findViewById(R.id.btnOptions);

		// Lock mode takes effect only with a ready template; without one the buttons stay
		// reachable so a template can be saved.
		boolean mustLock = this.mustLock & this.scanner.templateReady;

		if (mustLock) {
			saveTemplateButton.setVisibility(View.INVISIBLE);
			saveImageButton.setVisibility(View.INVISIBLE);
			optionsButton.setVisibility(View.INVISIBLE);

			FlurryAgent.logEvent("Locker");
		} else {
			saveTemplateButton.setEnabled(false);
			if (this.scanner.templateReady) {
				saveTemplateButton.setText("Template");
			} else {
				saveTemplateButton.setText("Template");
			}

			saveTemplateButton.setVisibility(View.VISIBLE);
			saveImageButton.setVisibility(View.VISIBLE);
			optionsButton.setVisibility(View.VISIBLE);

			FlurryAgent.logEvent("Scanner");
		}

		statusText = (TextView) findViewById(R.id.txtStatus);
		resultText = (TextView) findViewById(R.id.txtResult);
		resultText.setTextColor(Color.GREEN);
		resultText.setText("");

		progressBar = (ProgressBar) findViewById(R.id.brProgress);

		rootLayout = (LinearLayout) findViewById(R.id.layout);

		focusDone = false;
		awaitingFocus = true;

		previewView = (SurfaceView) findViewById(R.id.svPreview);
		previewHolder = previewView.getHolder();
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		previewHolder.addCallback(this);

		processView = (SurfaceView) findViewById(R.id.svProcess);
		processHolder = processView.getHolder();

		previewHolder.setFixedSize(10, 10);
		previewHolder.setSizeFromLayout();

		statusText.setText("");
		statusText.setText("Place finger under the camera...");

		// 1000 marks an unset preference; the first run stores a default of -12 on devices whose
		// manufacturer string matches the check, and 0 elsewhere.
		if (preferences.getInt("ExposureCompensation", 1000) == 1000) {
			if (Build.MANUFACTURER.toLowerCase().contains("huawei")) {
				editor.putInt("ExposureCompensation", -12);
			} else {
				editor.putInt("ExposureCompensation", 0);
			}
			editor.commit();
		}

		// A changed value drops the camera reference so the next surfaceChanged runs startCamera,
		// which applies the new compensation.
		if (exposureCompensation != preferences.getInt("ExposureCompensation", 1000))
			camera = null;
		exposureCompensation = preferences.getInt("ExposureCompensation", 1000);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// In lock mode, losing focus broadcasts ACTION_CLOSE_SYSTEM_DIALOGS, which dismisses
		// system dialogs such as the notification shade.
		if ((!hasFocus) & this.mustLock) {
			Intent closeDialog = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
			sendBroadcast(closeDialog);
		}

		// These branches repeat the task and engine handling of onResume and onPause, so scanning
		// also stops while another window covers this one.
		if (hasFocus) {
			paused = false;

			if (scanTask == null) {
				scanTask = new ScanTask(this);
			}

			scanTask.cancel(false);

			if (scanner != null)
				scanner.inactive = false;
		} else {
			paused = true;

			if (scanTask != null) {
				scanTask.cancel(true);
			}

			if (scanner != null) {
				scanner.inactive = true;
				scanner.matchPending = false;
			}

			processing = false;
		}
	}

	protected void onStart() {
		super.onStart();
		// The analytics session spans onStart to onStop.
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	@SuppressLint("NewApi")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Below API 11 a compatibility layout is applied; from 11 on the action bar is requested
		// and hidden and the window goes fullscreen. requestFeature must precede any content view,
		// which is set only in onResume.
		if (Build.VERSION.SDK_INT < 11) {
			CompatLayout compatLayout = CompatLayout.wrap(this, findViewById(R.id.layout), 6);
			compatLayout.apply();
		} else {
			getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
			getActionBar().hide();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		editor = preferences.edit();

		if (clearPreferences) {
			editor.clear();
			editor.commit();
			clearPreferences = false;
		}

		new EulaChecker(this).showEulaIfNeeded();

		// The current default home app is stored only when its label is not Medusa, so the saved
		// package names a different launcher.
		PackageManager pm = getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		ResolveInfo resolveInfo = pm.resolveActivity(intent, 0);
		String defaultHomePackage = resolveInfo.activityInfo.packageName;
		String label = (String) pm.getApplicationLabel(resolveInfo.activityInfo.applicationInfo);

		if (!label.equals("Medusa")) {
			editor.putString("defaultHomePackage", defaultHomePackage);
			editor.commit();
		}

		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		this.acquireState = ScanState.ACQUIRING;

		// The engine is built once per activity instance. If construction fails, the activity
		// finishes. The stored template is loaded here, so that onResume knows of it for lock mode.
		if (scanner == null) {
			try {
				scanner = new FingerprintEngine(useBackCamera);
				scanner.loadTemplate(getApplicationContext());
			} catch (Exception ex) {
				Toast.makeText(getApplicationContext(), "This phone does not have enough memory for this App", Toast.LENGTH_LONG).show();
				finish();
			}
		}

		// previewCallback uses this to move the task to the back whenever the call state is not
		// idle.
		telephonyManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

		y.a(this, "YOUR_TAPFORTAP_API_KEY");
	}

	public void txtOnTitle(View v) {
	}

	/**
	 * The template state and a settings-screen flag are committed first so MedusaSettings can read
	 * them from shared preferences.
	 */
	private void openSettings() {
		Intent intent = new Intent(this, MedusaSettings.class);
		this.editor.putBoolean("blnTemplateReady", this.scanner.templateReady);
		this.editor.putBoolean("blnSettingsScreen", true);
		this.editor.commit();
		startActivity(intent);
	}

	/**
	 * Returns null when the lookup throws NameNotFoundException.
	 */
	private PackageInfo getAppPackageInfo() {
		PackageInfo packageInfo = null;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return packageInfo;
	}

	public void btnOnOptions(View view) {
		openSettings();
	}

	public void btnOnSaveImage(View view) {

		// The button is disabled before the save so a second tap cannot start another one.
		this.saveImageButton.setEnabled(false);

		scanner.saveImage(getApplicationContext());
		FlurryAgent.logEvent("SaveImage");
	}

	public void btnOnSaveTemplate(View view) {

		this.saveTemplateButton.setEnabled(false);

		// UpdateTemplate is logged when a template already exists and SaveTemplate otherwise, with
		// SaveUpdateTemplate logged after either.
		if (this.scanner.templateReady) {
			FlurryAgent.logEvent("UpdateTemplate");
		} else {
			FlurryAgent.logEvent("SaveTemplate");
		}

		scanner.saveTemplate(getApplicationContext());
		FlurryAgent.logEvent("SaveUpdateTemplate");
	}

	/**
	 * Each frame either starts the focus loop or, after a completed focus, decides whether to
	 * scan. Nothing happens until the engine's memory check has passed.
	 */
	Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {

		@Override
		public void onPreviewFrame(byte[] data, Camera previewCamera) {

			pictureBusy = false;

			if (scanner.memoryReserved) {
				// The task is sent to the back during a call, but the frame is still handled
				// below.
				if (telephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
					moveTaskToBack(true);
				}
				// The first frame's array becomes the engine's frame buffer, which is handed back
				// to the camera on every later cycle.
				if (awaitingFocus) {
					scanner.frameBuffer = data;
					awaitingFocus = false;
					if (camera != null) {
						camera.autoFocus(autoFocusCallback);
					}
				} else {
					if (focusDone) {
						focusDone = false;
						// A scan starts only when no match, save or enroll is pending,
						// eulaAccepted is true, nothing is processing and the engine accepts a
						// frame.
						if (!scanner.matchPending && !scanner.savingImages && !scanner.savingTemplate && eulaAccepted && !processing && scanner.canScan()) {
							// With doubleFocus true, the first qualifying focus sets scanPending
							// and the second clears it and launches ScanTask; with it false, every
							// qualifying focus launches one.
							if (!doubleFocus) {
								scanPending = true;
							}

							if (scanPending) {
								scanPending = false;
								if (!scanner.loading) {
									if (scanTask != null) {
										scanTask = null;
									}
									scanTask = new ScanTask(Medusa_Activity.this);
									scanTask.execute();
								} else {
									// While the template loader runs, the pending scan is dropped
									// and matchPending cleared.
									scanner.matchPending = false;
								}
							} else {
								scanPending = true;
							}
						}
						// Returning the buffer and focusing again keeps the frame and focus cycle
						// going, whether or not the gate above let a scan start.
						if (camera != null) {
							camera.addCallbackBuffer(scanner.frameBuffer);
							camera.setPreviewCallbackWithBuffer(previewCallback);
							camera.autoFocus(autoFocusCallback);
						}
					}
				}
			}
		}

	};

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		surfaceReady = true;

		// The camera opens on the first surface change and is rotated 90 degrees for portrait.
		// Preview restarts on every change. Without a camera, startCamera has said why.
		if (camera == null) {
			this.startCamera();
			if (camera == null)
				return;
			camera.setDisplayOrientation(90);
		}

		camera.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}

	/**
	 * Starts a fresh ScanTask once a picture arrives; the picture bytes themselves are not passed
	 * on.
	 */
	Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			pictureBusy = false;
			if (scanTask != null) {
				scanTask = null;
			}
			scanTask = new ScanTask(Medusa_Activity.this);
			scanTask.execute();
		}
	};

}
