/*
 * Shows lock, focus, sound, voice and brightness options, saves each change to default
 * SharedPreferences at once, and also routes when reached without its settings flags. onResume
 * creates prefs and prefsEditor, so every handler relies on onResume having run first. Unless
 * blnSettingsScreen or InsideSettings is set, onResume starts Medusa_Activity or the stored
 * default home. Otherwise it fills the controls and sets InsideSettings, which returnToLock
 * clears. The two lock handlers pass through updateHomeLauncher: switching a lock on can chain two
 * dialogs into setAsHomeLauncher, and switching both off can disable HomeActivity.
 */
package com.welvano.medusa;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

public class MedusaSettings extends Activity
{
	/**
	 * Assigned in onResume, not onCreate; the one editor is reused for every commit that follows.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * These mirror blnScreenLock and blnPhoneLock, and updateHomeLauncher reads them to learn
	 * whether both locks are now off.
	 */
	boolean screenLock, phoneLock;
	CheckBox phoneLockBox, screenLockBox;
	private CheckBox doubleFocusBox, soundBox, voiceBox;
	private SeekBar brightnessBar;
	TextView brightnessLabel;
	/**
	 * Written by resolveHomeLabel; the local of the same name in onResume shadows it.
	 */
	private String homePackage;
	private boolean settingsScreen, doubleFocus, mustLock, sound;
	private boolean templateReady = false;
	private boolean voice = false;
	private boolean homeRequested = false;

	/**
	 * Resolves the activity that currently answers the intent, stores its package in homePackage
	 * and returns that application's label.
	 */
	private String resolveHomeLabel(Intent startIntent)
	{
		PackageManager pm = getPackageManager();
		ResolveInfo selectedHome = pm.resolveActivity(startIntent, 0);
		homePackage = selectedHome.activityInfo.packageName;
		return (String) pm.getApplicationLabel(selectedHome.activityInfo.applicationInfo);

	}

	/**
	 * Leaving the settings ends InsideSettings, committed before the lock starts, so the next
	 * onResume routes again.
	 */
	private void returnToLock()
	{
		// return to the lock
		prefsEditor.putBoolean("InsideSettings", false);
		prefsEditor.commit();
		Intent callLockIntent = new Intent(this, Medusa_Activity.class);
		startActivity(callLockIntent);

	}

	/**
	 * Example: lockChecked true while the resolved home is labelled anything but "Medusa" shows
	 * the lock warning; OK leads to showHomeWarning, Cancel switches both locks off.
	 */
	private void updateHomeLauncher(boolean lockChecked)
	{
		boolean medusaIsHome = false;
		Intent mainScreen = new Intent(Intent.ACTION_MAIN);
		mainScreen.addCategory(Intent.CATEGORY_HOME);
		String currentHome = this.resolveHomeLabel(mainScreen);

		// The check goes by application label, not package name, so any app labelled "Medusa"
		// counts as Medusa.
		if (currentHome.equals("Medusa"))
		{
			medusaIsHome = true;
		}

		// first do we need to warn
		if (lockChecked && !medusaIsHome)
		{
			// if we have not yet been nominated as a home launcher
			AlertDialog lockWarning = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(R.string.app_name).setMessage(
					R.string.locker_warning).setPositiveButton(R.string.locker_ok, new DialogInterface.OnClickListener()
			{

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					showHomeWarning();
				}

			}).setNegativeButton(R.string.Locker_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Cancel reverts both locks, not only the one just ticked, in the fields, the
					// checkboxes and the preferences.
					screenLock = false;
					phoneLock = false;
					screenLockBox.setChecked(false);
					phoneLockBox.setChecked(false);
					prefsEditor.putBoolean("blnScreenLock", screenLock);
					prefsEditor.putBoolean("blnPhoneLock", phoneLock);
					prefsEditor.commit();
				}
			}).create();
			lockWarning.show();
		}
		// Turning a lock off disables HomeActivity only when Medusa is the resolved home and the
		// other lock is off too.
		if (!lockChecked)
		{
			// Uses the fields the calling click handler has just updated. Example: unticking phone
			// lock while screen lock is still on leaves HomeActivity enabled.
			if (medusaIsHome && !screenLock && !phoneLock)
			{
				Context context = this.getApplicationContext();
				PackageManager pm = getPackageManager();
				pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.welvano.medusa.HomeActivity")
						, PackageManager.COMPONENT_ENABLED_STATE_DISABLED
						, PackageManager.DONT_KILL_APP);
			}

		}
	}

	/**
	 * The lock boxes stay disabled until blnTemplateReady is set, and while it is unset their
	 * checked state is left as the layout gives it. Double focus, sound and voice default to true.
	 */
	private void loadSettings()
	{

		settingsScreen = prefs.getBoolean("blnSettingsScreen", false);
		doubleFocus = prefs.getBoolean("blnDoubleFocus", true);
		screenLock = prefs.getBoolean("blnScreenLock", false);
		phoneLock = prefs.getBoolean("blnPhoneLock", false);
		templateReady = prefs.getBoolean("blnTemplateReady", false);
		mustLock = prefs.getBoolean("blnMustLock", false);

		screenLockBox.setEnabled(templateReady);
		phoneLockBox.setEnabled(templateReady);

		if (templateReady)
		{
			screenLockBox.setChecked(screenLock);
			phoneLockBox.setChecked(phoneLock);
		}
		doubleFocusBox.setChecked(doubleFocus);

		sound = prefs.getBoolean("blnSound", true);
		voice = prefs.getBoolean("blnVoice", true);
		soundBox.setChecked(sound);
		voiceBox.setChecked(voice);

	}

	final void showHomeWarning()
	{
		int stringId;
		// Below API 11 home_warning is shown, otherwise home_warning_jelly. Cancelling does
		// nothing, so the locks stay ticked.
		if (Build.VERSION.SDK_INT < 11)
		{
			stringId = R.string.home_warning;
		}
		else
		{
			stringId = R.string.home_warning_jelly;
		}
		AlertDialog homeWarning = new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(stringId).setPositiveButton(R.string.home_ok,
				new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.dismiss();
						setAsHomeLauncher();

					}

				}).setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog) {

			}
		}).create();
		homeWarning.show();

	}

	/**
	 * settingHome and blnSettingsScreen are committed before the home intent starts. When Medusa's
	 * home entry comes back, onResume therefore shows settings instead of routing.
	 */
	final void setAsHomeLauncher()
	{
		prefsEditor.putBoolean("settingHome", true);
		prefsEditor.putBoolean("blnSettingsScreen", true);
		prefsEditor.commit();

		Context context = this.getApplicationContext();
		PackageManager pm = getPackageManager();
		pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.welvano.medusa.HomeActivity")
				, PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				, PackageManager.DONT_KILL_APP);

		// ResetHome is enabled only around the startActivity call below and disabled right after
		// it.
		pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.welvano.medusa.ResetHome")
				, PackageManager.COMPONENT_ENABLED_STATE_ENABLED
				, PackageManager.DONT_KILL_APP);

		// launch the home intent so the user picks a launcher
		Intent callMain = new Intent(Intent.ACTION_MAIN);
		callMain.addCategory(Intent.CATEGORY_HOME);
		callMain.addCategory(Intent.CATEGORY_DEFAULT);
		// NEW_TASK is needed because the intent is started from the application context rather
		// than this activity.
		callMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(callMain);

		// now cycle again - this time disabling the temporary cancel activity, leaving only Medusa as home
		pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.welvano.medusa.ResetHome")
				, PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				, PackageManager.DONT_KILL_APP);

	}

	/**
	 * Clears both locks and blnMustLock and sets blnTemplateCleared. blnTemplateReady is
	 * untouched, so the lock boxes stay enabled.
	 */
	public void btnOnClearTemplate(View view)
	{
		phoneLock = false;
		screenLock = false;
		prefsEditor.putBoolean("blnPhoneLock", phoneLock);
		prefsEditor.putBoolean("blnScreenLock", screenLock);
		prefsEditor.putBoolean("blnTemplateCleared", true);
		prefsEditor.commit();
		screenLockBox.setChecked(false);
		phoneLockBox.setChecked(false);

		prefsEditor.putBoolean("blnMustLock", false);
		prefsEditor.commit();

		Toast.makeText(this.getApplicationContext(), "Template has been deleted", Toast.LENGTH_LONG).show();

	}

	public void btnOnClose(View view)
	{
		returnToLock();
	}

	public void chDoubleFocusClick(View view)
	{

		// Called after the box has toggled, so isChecked already holds the new value.
		doubleFocus = doubleFocusBox.isChecked();
		prefsEditor.putBoolean("blnDoubleFocus", doubleFocus);
		FlurryAgent.logEvent("blnDoubleFoucs_" + Boolean.toString(doubleFocus));
		prefsEditor.commit();

	}

	public void chPhoneClick(View view)
	{
		// Committed before updateHomeLauncher, so a Cancel in its dialog overwrites this value
		// with false.
		phoneLock = phoneLockBox.isChecked();
		prefsEditor.putBoolean("blnPhoneLock", phoneLock);
		prefsEditor.commit();
		FlurryAgent.logEvent("blnPhoneLock_" + Boolean.toString(phoneLock));



			updateHomeLauncher(phoneLock);


	}

	public void chScreenClick(View view)
	{
		screenLock = screenLockBox.isChecked();
		prefsEditor.putBoolean("blnScreenLock", screenLock);
		prefsEditor.commit();
		FlurryAgent.logEvent("blnScreenLock_" + Boolean.toString(screenLock));


		updateHomeLauncher(screenLock);

	}

	public void chSoundClick(View view)
	{
		sound = soundBox.isChecked();
		prefsEditor.putBoolean("blnSound", sound);
		FlurryAgent.logEvent("blnSound_" + Boolean.toString(sound));
		prefsEditor.commit();

	}

	public void chVoiceClick(View view)
	{
		voice = voiceBox.isChecked();
		prefsEditor.putBoolean("blnVoice", voice);
		FlurryAgent.logEvent("blnVoice_" + Boolean.toString(voice));
		prefsEditor.commit();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Only binds views and the seek bar listener here; preferences are read in onResume, which
		// runs before the user can touch the bar.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_medusa_settings);
		PackageInfo versionInfo;
		try
		{
			versionInfo = this.getPackageManager().getPackageInfo(this.
					getPackageName(), 0);
			// If the package lookup fails, the title keeps its default text.
			String vString = ("Software Release " + versionInfo.versionName);
			this.setTitle(getResources().getString(R.string.title_activity_medusa_settings) + " - " + vString);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// fail quietly
		}

		phoneLockBox = (CheckBox) findViewById(R.id.chPhoneLock);

		screenLockBox = (CheckBox) findViewById(R.id.chScreenLock);

		doubleFocusBox = (CheckBox) findViewById(R.id.chDoubleFocus);

		soundBox = (CheckBox) findViewById(R.id.chSound);

		voiceBox = (CheckBox) findViewById(R.id.chVoice);

		brightnessLabel = (TextView) findViewById(R.id.txtBrightness);
		brightnessBar = (SeekBar) findViewById(R.id.barBrightness);

		brightnessBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (brightnessLabel != null)
				{
					if (fromUser)
					{
						// Progress 0 stands for the stored minimum. With the default minimum of
						// -12, progress 15 shows 3.
						brightnessLabel.setText("  Brightness Adjust: " + Integer.toString
								(prefs.getInt("ExposureCompensationMin", -12) + progress));
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				// Saved only when the touch ends, not on each step of the drag.
				prefsEditor.putInt("ExposureCompensation",
						(seekBar.getProgress() +
								prefs.getInt("ExposureCompensationMin", -12)));
				prefsEditor.commit();

			}
		});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{

		if (keyCode == KeyEvent.KEYCODE_MENU)
		{
			returnToLock();
		}
		// Returns true for every key, so Back and all other keys are consumed; only Menu does
		// anything.
		return true;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Recreated on every resume, before loadSettings needs it.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();

		String homePackage;

		loadSettings();

		// Unless opened on purpose (blnSettingsScreen) or still in use (InsideSettings, set while
		// this screen shows, until Close or Menu), this screen only routes: to the lock when
		// blnMustLock is set, else to the stored default home, then moves its task back.
		if (!settingsScreen && !prefs.getBoolean("InsideSettings", false))
		{
			// mustLock was read from blnMustLock by loadSettings just above.
			if (mustLock)
			{
				//call the locker and spring to the foreground
				Intent locker = new Intent(this.getApplicationContext(), Medusa_Activity.class);
				startActivity(locker);
				// Moves this task behind so the lock stays in front.
				moveTaskToBack(true);
			}
			else
			{
				// could be here because the home key is an activity stopper (ie regular home) the user could have rebooted rather than pressing a home button, or if
				// we move the launcher view back to the background
				homePackage = prefs.getString("defaultHomePackage", "");
				// An empty stored package means no default home is known; the code then only moves
				// the task back.
				if (!homePackage.equals(""))
				{
					Intent i = new Intent(Intent.ACTION_MAIN);
					i.addCategory(Intent.CATEGORY_HOME);
					i.setPackage(homePackage);
					try
					{
						startActivity(i);
					}
					catch (Exception e)
					{
						// So the home package couldn't be found - let's select again
						Context context = this.getApplicationContext();

						PackageManager pm = getPackageManager();
						// HomeActivity is disabled while the home intent starts so Medusa is not
						// among the candidates, then enabled again.
						pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.welvano.medusa.HomeActivity")
								, PackageManager.COMPONENT_ENABLED_STATE_DISABLED
								, PackageManager.DONT_KILL_APP);

						Intent callMain = new Intent(Intent.ACTION_MAIN);
						callMain.addCategory(Intent.CATEGORY_HOME);
						startActivity(callMain);

						// re-enable Medusa as a home activity
						pm.setComponentEnabledSetting(new ComponentName(context.getPackageName(), "com.welvano.medusa.HomeActivity")
								, PackageManager.COMPONENT_ENABLED_STATE_ENABLED
								, PackageManager.DONT_KILL_APP);

					}

				}
				// Runs whether or not a home was started.
				moveTaskToBack(true);
			}
		}
		else
		{
			// blnSettingsScreen is a one-shot flag, so the next resume routes again unless
			// InsideSettings is still set. blnBootLock is cleared here too.
			prefsEditor.putBoolean("blnSettingsScreen", false);

			prefsEditor.putBoolean("blnBootLock",false);
			prefsEditor.commit();

			int brightness = prefs.getInt("ExposureCompensation", 0);
			int brightnessMin = prefs.getInt("ExposureCompensationMin", -12);
			int brightnessMax = prefs.getInt("ExposureCompensationMax", 12);

			// Example: min -12, max 12, stored 3 gives bar max 24, progress 15 and the label 3.
			brightnessBar.setMax(brightnessMax - brightnessMin);
			brightnessBar.setProgress(brightness - brightnessMin);
			brightnessLabel.setText("  Brightness Adjust: " + Integer.toString(brightness));
			// Keeps later resumes, such as a return from the home chooser, on this screen until
			// Close or Menu calls returnToLock.
			prefsEditor.putBoolean("InsideSettings", true);
			prefsEditor.commit();
		}

	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Uncaught exception capture is set before the session opens; onStop closes the session.
		FlurryAgent.setCaptureUncaughtExceptions(true);
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

}
