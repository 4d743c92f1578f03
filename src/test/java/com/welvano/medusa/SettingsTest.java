/*
 * Drives MedusaSettings as a user would, opening it from the scanner's Options button. It checks
 * that each control shows and writes the default shared preferences, and that the scanner uses the
 * new values after it resumes or restarts. options() follows the intent the scanner actually
 * started, so whatever the scanner puts in that intent reaches MedusaSettings. Each test builds
 * its own scanner.
 */
package com.welvano.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
public class SettingsTest {
    private SharedPreferences preferences;

    @Before
    public void device() {
        MedusaHost.device();
        MedusaHost.quiet();
    }

    /** Taps Options in the scanner; the settings screen opens on the intent the scanner started. */
    static ActivityController<MedusaSettings> options(Medusa_Activity scanner) {
        scanner.findViewById(R.id.btnOptions).performClick();
        // Null here if Options started nothing, which fails at getComponent().
        Intent started = shadowOf(scanner).getNextStartedActivity();
        assertEquals(MedusaSettings.class.getName(), started.getComponent().getClassName());
        // setup() runs the activity through create, start and resume before the test touches its
        // views.
        ActivityController<MedusaSettings> settings = Robolectric.buildActivity(MedusaSettings.class, started).setup();
        MedusaHost.idle();
        return settings;
    }

    @Test
    public void settingsAreShownStoredAndUsedByTheScanner() {
        ActivityController<Medusa_Activity> controller = MedusaHost.launch();
        Medusa_Activity scanner = controller.get();
        MedusaHost.answer(android.app.AlertDialog.BUTTON_POSITIVE);
        MedusaHost.surface(scanner);
        preferences = PreferenceManager.getDefaultSharedPreferences(scanner);
        MedusaSettings settings = options(scanner).get();

        CheckBox sound = settings.findViewById(R.id.chSound);
        CheckBox voice = settings.findViewById(R.id.chVoice);
        CheckBox doubleFocus = settings.findViewById(R.id.chDoubleFocus);
        assertFalse(sound.isChecked());
        assertFalse(voice.isChecked());
        // Defaults: sound and voice off, double focus on. Both lock boxes stay disabled while no
        // template is enrolled; the second test enrols one and sees them enabled.
        assertTrue(doubleFocus.isChecked());
        assertFalse(settings.phoneLockBox.isEnabled());
        assertFalse(settings.screenLockBox.isEnabled());

        sound.performClick();
        voice.performClick();
        doubleFocus.performClick();
        // Each click is stored at once, before the screen is closed.
        assertTrue(preferences.getBoolean("blnSound", false));
        assertTrue(preferences.getBoolean("blnVoice", false));
        assertFalse(preferences.getBoolean("blnDoubleFocus", true));

        // The device's range is -3..3, so the bar runs 0..6 and the stored 0 sits at 3.
        SeekBar brightness = settings.findViewById(R.id.barBrightness);
        assertEquals(6, brightness.getMax());
        assertEquals(3, brightness.getProgress());
        // The bar shows stored + 3, so progress 1 stores 1 - 3 = -2. The test fires both callbacks
        // a drag would fire, so the check holds whichever of them writes the value.
        brightness.setProgress(1);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(brightness).getOnSeekBarChangeListener();
        drag.onProgressChanged(brightness, 1, true);
        drag.onStopTrackingTouch(brightness);
        assertEquals(-2, preferences.getInt("ExposureCompensation", 0));
        assertEquals("  Brightness Adjust: -2", ((TextView) settings.findViewById(R.id.txtBrightness)).getText().toString());

        MedusaHost.tap(settings, "Close");
        // Both Close and the Menu key start Medusa_Activity, and onKeyDown reports the key as
        // handled.
        assertEquals(Medusa_Activity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertEquals(Medusa_Activity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

        // Pausing and resuming is what makes the scanner read the changed values again.
        // doubleFocus is static, so it is read from the class.
        controller.pause().resume();
        MedusaHost.surface(scanner);
        assertTrue(scanner.soundEnabled);
        assertTrue(scanner.voiceEnabled);
        assertFalse(Medusa_Activity.doubleFocus);
        assertEquals(-2, scanner.camera.getParameters().getExposureCompensation());
    }

    @Test
    public void clearTemplateDeletesItForTheScannerAndAfterARestart() {
        Medusa_Activity scanner = MedusaHost.scanner();
        preferences = PreferenceManager.getDefaultSharedPreferences(scanner);
        MedusaHost.enrol(scanner, new FingerFrames(1).frame(0, 0, 0, 8, 1));
        ActivityController<MedusaSettings> controller = options(scanner);
        MedusaSettings settings = controller.get();
        assertTrue(settings.phoneLockBox.isEnabled());
        assertTrue(settings.screenLockBox.isEnabled());
        // Seeds both flags so the test can see that clearing the template resets them.
        preferences.edit().putBoolean("blnMustLock", true).putBoolean("blnScreenLock", true).commit();

        MedusaHost.tap(settings, "Clear template");
        assertEquals("Template has been deleted", ShadowToast.getTextOfLatestToast());
        // Clearing the template also turns off the screen lock and any pending lock.
        assertFalse(preferences.getBoolean("blnScreenLock", true));
        assertFalse(preferences.getBoolean("blnMustLock", true));
        MedusaHost.tap(settings, "Close");
        Intent back = shadowOf(settings).getNextStartedActivity();

        // A new scanner built from the intent Close started must see no template, in memory or in
        // the app's private file, and the lock box is disabled again.
        Medusa_Activity again = Robolectric.buildActivity(Medusa_Activity.class, back).setup().get();
        MedusaHost.surface(again);
        assertFalse(again.scanner.templateReady);
        assertFalse(again.getFileStreamPath("fingerprintTemplate.bin").exists());
        assertFalse(options(again).get().screenLockBox.isEnabled());

        again.finish();
        // A separate, freshly launched scanner also starts without the template.
        assertFalse(MedusaHost.scanner().scanner.templateReady);
    }
}
