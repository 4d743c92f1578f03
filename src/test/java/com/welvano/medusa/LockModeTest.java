/*
 * Walks the lock screen end to end: a finger is enrolled, the screen lock is switched on, and a
 * user-present broadcast starts the scanner in lock mode. In that mode the save buttons and
 * options are hidden, and the menu key starts nothing. A different finger fails and keeps
 * blnMustLock set. The enrolled finger, moved and turned, passes, clears the flag and sends the
 * task back.
 */
package com.welvano.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
public class LockModeTest {
    @Before
    public void device() {
        MedusaHost.device();
        MedusaHost.quiet();
    }

    @Test
    public void theLockOpensOnlyForTheEnrolledFinger() {
        FingerFrames finger = new FingerFrames(2);
        Medusa_Activity scanner = MedusaHost.scanner();
        MedusaHost.enrol(scanner, finger.frame(0, 0, 0, 8, 1));
        // The enrolling scanner is finished; the lock is a separate activity built later.
        scanner.finish();

        // The screen lock is on and the phone is unlocked: the receiver starts the lock.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(scanner);
        preferences.edit().putBoolean("blnScreenLock", true).commit();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        MedusaHost.idle();
        // The lock is built from exactly the intent the receiver started.
        Intent lockIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Medusa_Activity lock = Robolectric.buildActivity(Medusa_Activity.class, lockIntent).setup().get();
        MedusaHost.surface(lock);

        assertEquals(View.INVISIBLE, lock.saveTemplateButton.getVisibility());
        assertEquals(View.INVISIBLE, lock.saveImageButton.getVisibility());
        assertEquals(View.INVISIBLE, lock.findViewById(R.id.btnOptions).getVisibility());
        lock.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertNull(shadowOf(lock).getNextStartedActivity());

        // Seed 6 gives a different finger with its own ridges and minutiae.
        MedusaHost.scan(lock, new FingerFrames(6).frame(0, 0, 0, 8, 2));
        assertEquals("FAIL", lock.resultText.getText().toString());
        assertTrue(preferences.getBoolean("blnMustLock", false));
        assertFalse(shadowOf(lock).isTaskMovedToBack());

        // The enrolled finger shifted 10 rows and 12 columns, turned -4 degrees, with noise 10
        // from a third seed.
        MedusaHost.scan(lock, finger.frame(10, 12, -4, 10, 3));
        assertEquals("PASS", lock.resultText.getText().toString());
        assertFalse(preferences.getBoolean("blnMustLock", true));
        assertTrue(shadowOf(lock).isTaskMovedToBack());
    }
}
