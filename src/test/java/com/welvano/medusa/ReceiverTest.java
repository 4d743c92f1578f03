/*
 * Sends real broadcasts through the Robolectric application and checks two results of each: the
 * lock flags left in the default shared preferences and whether Medusa_Activity was started. Each
 * test seeds the flags, broadcasts, then asserts. Later steps depend on the flags earlier steps
 * left, so the order of steps within a test matters.
 */
package com.welvano.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReceiverTest {
    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The default store, which the tests seed and read back.
     */
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);

    /** The system sends the broadcast; the manifest's receiver gets it. Answers the activity it started. */
    private Intent broadcast(String action) {
        application.sendBroadcast(new Intent(action));
        MedusaHost.idle();
        // Gives null when nothing was started, which is what assertNull treats as no lock.
        // Robolectric removes the intent it returns, so each call sees only activities started
        // since the previous call.
        return shadowOf(application).getNextStartedActivity();
    }

    private static void assertLock(Intent started) {
        assertEquals(Medusa_Activity.class.getName(), started.getComponent().getClassName());
        // A start from outside an activity needs FLAG_ACTIVITY_NEW_TASK, so its absence fails the
        // lock.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void bootCopiesThePhoneLockAndTheFirstUnlockKeepsIt() {
        // commit() writes before returning, so the flags are in place before the broadcast is
        // handled.
        preferences.edit().putBoolean("blnPhoneLock", true).putBoolean("blnScreenLock", true).commit();
        // This boot action starts nothing, but it sets both blnBootLock and blnMustLock from the
        // phone lock set above.
        assertNull(broadcast("android.intent.action.QUICKBOOT_POWERON"));
        assertTrue(preferences.getBoolean("blnBootLock", false));
        assertTrue(preferences.getBoolean("blnMustLock", false));

        preferences.edit().putBoolean("blnPhoneLock", false).commit();
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
        // With blnPhoneLock now false, a second boot clears blnMustLock, so boot reads the phone
        // lock each time.
        assertFalse(preferences.getBoolean("blnMustLock", true));

        // The first unlock after boot doesn't lock for the screen lock alone, and ends the boot state.
        assertNull(broadcast(Intent.ACTION_USER_PRESENT));
        assertFalse(preferences.getBoolean("blnMustLock", true));
        assertFalse(preferences.getBoolean("blnBootLock", true));
        // blnBootLock is now false and blnScreenLock is still true, so this unlock locks.
        assertLock(broadcast(Intent.ACTION_USER_PRESENT));
    }

    @Test
    public void anUnlockDuringACallLocksLaterAPhoneStateChangeLocksNow() {
        preferences.edit().putBoolean("blnScreenLock", true).commit();
        // An off-hook call makes the unlock below defer the lock: nothing starts, but blnMustLock
        // is set.
        shadowOf((TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        assertNull(broadcast(Intent.ACTION_USER_PRESENT));
        assertTrue(preferences.getBoolean("blnMustLock", false));

        assertLock(broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        // The call is still off-hook. Once blnMustLock is cleared, the same broadcast starts
        // nothing, so a phone state change locks only on that flag.
        preferences.edit().putBoolean("blnMustLock", false).commit();
        assertNull(broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
    }
}
