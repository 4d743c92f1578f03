package com.welvano.medusa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

public class MedusaReceiver extends BroadcastReceiver
{

	private boolean phoneLockEnabled = false;
	private boolean screenLockEnabled = false;
	private boolean lockPending = false;

	private TelephonyManager telephonyManager;

	@Override
	public void onReceive(final Context context, final Intent intent)
	{

		int callState = 0;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefsEditor = prefs.edit();

		if (intent.getAction().equals("android.intent.action.USER_PRESENT"))

		{
			screenLockEnabled = prefs.getBoolean("blnScreenLock", false);
			// lock on wake, unless this is the first unlock after boot
			if (screenLockEnabled)
			{
				// On the first unlock after boot, blnMustLock keeps the value copied from
				// blnPhoneLock at boot instead of being forced on.
				if (!prefs.getBoolean("blnBootLock", false))
				{
					prefsEditor.putBoolean("blnMustLock", true);
					prefsEditor.commit();
				}

			}
			if (prefs.getBoolean("blnMustLock", false))
			{
				Intent locker = new Intent(context, Medusa_Activity.class);
				locker.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// we only need to employ a timer delay on the initial load after boot
				if (prefs.getBoolean("blnBootLock", false))
				{
					// Every unlock branch clears blnBootLock, so only the first unlock after boot
					// sees it set and gets the one-second delay.
					prefsEditor.putBoolean("blnBootLock", false);
					prefsEditor.commit();
					try
					{
						Thread.sleep(1000);
					}
					catch (InterruptedException e)
					{
					}
				}
				telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				callState = telephonyManager.getCallState();
				// The lock starts only when no call is ringing or active; otherwise this unlock
				// passes and blnMustLock stays set.
				if (callState == TelephonyManager.CALL_STATE_IDLE)
				{
					context.startActivity(locker);
				}
			}
			else
			{
				prefsEditor.putBoolean("blnBootLock", false);
				prefsEditor.commit();

			}
		}

		if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON"))
		{
			phoneLockEnabled = prefs.getBoolean("blnPhoneLock", false);
			// this variable is set to indicate that we have just booted. Unless we are asking to lock on wake we will unset this on the users first check
			// of the screen
			prefsEditor.putBoolean("blnBootLock", true);

			// if we want to lock at boot then set the must lock parameter to signal the resume that it must lock, otherwise we do not care.
			prefsEditor.putBoolean("blnMustLock", phoneLockEnabled);
			prefsEditor.commit();

		}

		if (intent.getAction().equals("android.intent.action.PHONE_STATE"))
		{
			// Unlike an unlock, any phone state change starts the lock whenever blnMustLock is
			// set, whatever the call state.
			if (prefs.getBoolean("blnMustLock", false))
			{
				Intent locker = new Intent(context, Medusa_Activity.class);
				locker.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(locker);
			}
		}
	}
}
