/*
 * Checks how the phone and screen lock settings turn Medusa into the home launcher, and how home
 * presses are routed afterwards. Turning a lock on goes through warning dialogs, enables
 * HomeActivity, disables ResetHome and opens the home chooser. Clearing both locks disables
 * HomeActivity again. After enrolment, a home press passes through HomeActivity to MedusaSettings.
 * MedusaSettings either stays in front, or moves its task back and forwards to the stored
 * launcher, or to the scanner when blnMustLock is set.
 */
package com.welvano.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
public class LockHomeTest {
    private final PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void device() {
        MedusaHost.device();
        MedusaHost.quiet();
    }

    private int state(String activity) {
        // Reads the enabled state set for an activity of this package; for example,
        // COMPONENT_ENABLED_STATE_ENABLED once a lock is on.
        return pm.getComponentEnabledSetting(new ComponentName(RuntimeEnvironment.getApplication(), "com.welvano.medusa." + activity));
    }

    /** The user picked Medusa in the home chooser. */
    private void medusaIsHome() {
        // The launcher entry that device() registered is removed, leaving Medusa as the only home
        // resolve.
        shadowOf(pm).removeResolveInfosForIntent(MedusaHost.homeIntent(), MedusaHost.LAUNCHER);
        shadowOf(pm).addResolveInfoForIntent(MedusaHost.homeIntent(), MedusaHost.home("com.welvano.medusa", "Medusa"));
    }

    @Test
    public void aLockMakesMedusaTheHomeLauncher() {
        Medusa_Activity scanner = MedusaHost.scanner();
        MedusaHost.enrol(scanner, new FingerFrames(1).frame(0, 0, 0, 8, 1));
        MedusaSettings settings = SettingsTest.options(scanner).get();

        settings.phoneLockBox.performClick();
        MedusaHost.idle();
        assertEquals(settings.getString(R.string.locker_warning), shadowOf(MedusaHost.dialog()).getMessage().toString());
        // Declining the phone lock warning leaves the box unchecked and stores false.
        MedusaHost.answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(settings.phoneLockBox.isChecked());
        assertFalse(preferences.getBoolean("blnPhoneLock", true));

        settings.screenLockBox.performClick();
        MedusaHost.idle();
        // The screen lock raises two dialogs: the first is accepted without a check, and the
        // second must be the home warning.
        MedusaHost.answer(AlertDialog.BUTTON_POSITIVE);
        assertEquals(settings.getString(R.string.home_warning_jelly), shadowOf(MedusaHost.dialog()).getMessage().toString());
        MedusaHost.answer(AlertDialog.BUTTON_POSITIVE);

        assertTrue(preferences.getBoolean("blnScreenLock", false));
        assertTrue(preferences.getBoolean("settingHome", false));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("HomeActivity"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("ResetHome"));
        // The chooser start is recorded on the application and must be a home intent.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(chooser.hasCategory(Intent.CATEGORY_HOME));

        medusaIsHome();
        // With Medusa already home, the phone box is clicked and the screen lock is cleared.
        // HomeActivity must stay enabled until the phone box is clicked once more.
        settings.phoneLockBox.performClick();
        settings.screenLockBox.performClick();
        MedusaHost.idle();
        assertFalse(preferences.getBoolean("blnScreenLock", true));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state("HomeActivity"));
        settings.phoneLockBox.performClick();
        MedusaHost.idle();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state("HomeActivity"));
    }

    /** Home pressed: HomeActivity resumes and hands over to MedusaSettings. */
    private MedusaSettings home() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent toSettings = shadowOf(home).getNextStartedActivity();
        assertEquals(MedusaSettings.class.getName(), toSettings.getComponent().getClassName());
        return Robolectric.buildActivity(MedusaSettings.class, toSettings).setup().get();
    }

    @Test
    public void afterTheSettingsHomeGoesToTheLockWhenLockedElseToTheStoredHome() {
        Medusa_Activity scanner = MedusaHost.scanner();
        MedusaHost.enrol(scanner, new FingerFrames(1).frame(0, 0, 0, 8, 1));
        // Enrolment stored the launcher registered by device() as the home to return to.
        assertEquals(MedusaHost.LAUNCHER, preferences.getString("defaultHomePackage", ""));
        MedusaSettings settings = SettingsTest.options(scanner).get();
        settings.phoneLockBox.performClick();
        MedusaHost.idle();
        // Both dialogs the phone lock raises are accepted.
        MedusaHost.answer(AlertDialog.BUTTON_POSITIVE);
        MedusaHost.answer(AlertDialog.BUTTON_POSITIVE);
        medusaIsHome();
        MedusaSettings shown = home();
        // The first home press after the lock is set keeps the settings in front, and Close there
        // starts the scanner.
        assertFalse(shadowOf(shown).isTaskMovedToBack());
        MedusaHost.tap(shown, "Close");
        assertEquals(Medusa_Activity.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());

        // The next press routes on: a home intent for the stored launcher, with this task moved
        // back.
        MedusaSettings router = home();
        Intent toHome = shadowOf(router).getNextStartedActivity();
        assertEquals(MedusaHost.LAUNCHER, toHome.getPackage());
        assertTrue(toHome.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(shadowOf(router).isTaskMovedToBack());

        // With blnMustLock set, the same press goes to the scanner instead.
        preferences.edit().putBoolean("blnMustLock", true).commit();
        router = home();
        assertEquals(Medusa_Activity.class.getName(), shadowOf(router).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(router).isTaskMovedToBack());
    }
}
