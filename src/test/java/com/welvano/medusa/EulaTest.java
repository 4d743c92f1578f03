/*
 * Drives the licence dialog shown on launch. Accepting stores the eula_12 flag and lets scanning
 * start, and declining or pressing back finishes the activity and stores nothing. An acceptance
 * recorded under an older version code still counts. A scan is taken to have started when
 * activity.scanTask is replaced.
 */
package com.welvano.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
public class EulaTest {
    @Before
    public void device() {
        MedusaHost.device();
        MedusaHost.quiet();
    }

    @Test
    public void acceptingStoresTheVersionAndScanningStarts() {
        Medusa_Activity activity = MedusaHost.launch().get();
        AlertDialog eula = MedusaHost.dialog();
        assertEquals("Medusa v1.0 EULA", shadowOf(eula).getTitle().toString());

        MedusaHost.answer(AlertDialog.BUTTON_POSITIVE);
        // The camera, and so scanning, starts only once the preview surface reports its size.
        MedusaHost.surface(activity);

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("eula_12", false));
        ScanTask before = activity.scanTask;
        MedusaHost.scan(activity, FingerFrames.flat(2));
        assertNotSame(before, activity.scanTask);
    }

    @Test
    public void declineAndBackFinishAndStoreNothing() {
        Medusa_Activity activity = MedusaHost.launch().get();
        AlertDialog declined = MedusaHost.dialog();
        MedusaHost.answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());

        Medusa_Activity again = MedusaHost.launch().get();
        AlertDialog eula = MedusaHost.dialog();
        // The second launch must bring up a new dialog, because the decline stored nothing.
        assertNotSame(declined, eula);
        // Back is pressed on the dialog itself, not on the activity.
        eula.onBackPressed();
        MedusaHost.idle();
        assertTrue(again.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(again).contains("eula_12"));
    }

    @Test
    public void anAcceptanceOfAnOlderVersionCountsAndScanningStarts() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        // The app reports version code 11 while the licence is accepted, then 12 again before the
        // relaunch.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName).versionCode = 11;
        MedusaHost.launch();
        AlertDialog eula = MedusaHost.dialog();
        MedusaHost.answer(AlertDialog.BUTTON_POSITIVE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(packageName).versionCode = 12;

        Medusa_Activity activity = MedusaHost.launch().get();
        // No new dialog after the relaunch: the latest one is still the one answered under version
        // 11.
        assertSame(eula, MedusaHost.dialog());
        MedusaHost.surface(activity);
        ScanTask before = activity.scanTask;
        MedusaHost.scan(activity, FingerFrames.flat(2));
        assertNotSame(before, activity.scanTask);
    }
}
