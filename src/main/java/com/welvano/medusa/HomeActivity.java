/*
 * Serves as the home component that MedusaSettings enables, and forwards every resume to
 * MedusaSettings, whose onResume decides between the lock, the stored default launcher and the
 * settings screen. onCreate loads the layout and default preferences. onStart and onStop open and
 * close a Flurry session.
 */
package com.welvano.medusa;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.flurry.android.FlurryAgent;

public class HomeActivity extends Activity
{

	private Intent settingsIntent;

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medusa_home);

		settingsIntent = new Intent(this.getApplicationContext(), MedusaSettings.class);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		prefs.getBoolean("settingHome1", false);
		prefs.getBoolean("blnMustLock", false);
		super.onResume();

		// This runs on every resume, not only the first, so each arrival at this home entry
		// repeats the routing in MedusaSettings.
		Intent callSetting = new Intent(this, MedusaSettings.class);
		startActivity(callSetting);

	}

	@Override
	protected void onStart()
	{
		super.onStart();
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
