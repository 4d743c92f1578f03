/*
 * Covers the enrolment path: a scan yields minutiae, the Template button saves them to a private
 * file, and a restarted activity loads that file and accepts a shifted, turned frame of the same
 * finger. A scan with no features must neither enable saving nor write a file. saveTemplate keeps
 * only counts from 50 to 150 inclusive. Sound and voice are silenced before each test.
 */
package com.welvano.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
public class EnrolTest {
    @Before
    public void device() {
        MedusaHost.device();
        MedusaHost.quiet();
    }

    @Test
    public void aScannedFingerIsSavedAndMatchedAfterARestart() throws Exception {
        Medusa_Activity activity = MedusaHost.scanner();
        FingerFrames finger = new FingerFrames(1);
        MedusaHost.scan(activity, finger.frame(0, 0, 0, 8, 1));

        FingerprintEngine engine = activity.scanner;
        int n = engine.minutiaeCount;
        assertTrue(n >= 50 && n <= 150);
        int nearPlanted = 0;
        for (int m = 0; m < n; m++) {
            for (int k = 0; k < FingerFrames.MINUTIAE; k++) {
                // Engine X pairs with the planted row and Y with the planted column, both halved.
                // A found minutia counts once, at the first planted one within 6 pixels.
                if (Math.hypot(engine.minutiaeX[m] - finger.rows[k] / 2, engine.minutiaeY[m] - finger.columns[k] / 2) <= 6) {
                    nearPlanted++;
                    break;
                }
            }
        }
        // At least 80% of what was found must lie near a planted singularity; for example, 80 of
        // 100.
        assertTrue(nearPlanted >= 0.8 * n);
        assertTrue(activity.saveTemplateButton.isEnabled());

        activity.saveTemplateButton.performClick();
        MedusaHost.idle();
        assertEquals("Fingerprint Template has been updated", ShadowToast.getTextOfLatestToast());
        // Checks the layout of the saved file: the negated template version, the count, then X, Y,
        // angle and type blocks of count ints each, then four bounds, and nothing after. With n =
        // 60 that is 2 + 240 + 4 = 246 ints.
        try (DataInputStream file = new DataInputStream(new FileInputStream(activity.getFileStreamPath("fingerprintTemplate.bin")))) {
            assertEquals(-engine.templateVersion, file.readInt());
            assertEquals(n, file.readInt());
            int[][] blocks = {engine.minutiaeX, engine.minutiaeY, engine.minutiaeAngle, engine.minutiaeType};
            for (int[] block : blocks) {
                for (int m = 0; m < n; m++) {
                    assertEquals(block[m], file.readInt());
                }
            }
            int[] bounds = {engine.boundsLeft, engine.boundsTop, engine.boundsRight, engine.boundsBottom};
            for (int bound : bounds) {
                assertEquals(bound, file.readInt());
            }
            assertEquals(-1, file.read());
        }

        activity.finish();
        Medusa_Activity restarted = MedusaHost.scanner();
        assertTrue(restarted.scanner.templateReady);
        // Shifted 12 rows and -10 columns, turned 4 degrees, with stronger noise from another
        // seed, so the match isn't against a copy of the enrolled frame.
        MedusaHost.scan(restarted, finger.frame(12, -10, 4, 10, 2));
        assertEquals("PASS", restarted.resultText.getText().toString());
    }

    @Test
    public void aScanWithoutRidgesIsNoValidScanAndIsNotSaved() {
        Medusa_Activity activity = MedusaHost.scanner();
        MedusaHost.scan(activity, FingerFrames.flat(4));
        assertFalse(activity.scanner.hasValidScan());
        assertFalse(activity.saveTemplateButton.isEnabled());

        // The save handler is reached directly and must still refuse.
        activity.btnOnSaveTemplate(activity.saveTemplateButton);
        MedusaHost.idle();
        assertEquals("Fingerprint Template could not be updated", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.getFileStreamPath("fingerprintTemplate.bin").exists());
        assertFalse(activity.scanner.templateReady);
    }

    @Test
    public void onlyFiftyToOneHundredFiftyMinutiaeMakeATemplate() {
        Medusa_Activity activity = MedusaHost.scanner();
        FingerprintEngine engine = activity.scanner;
        int[] counts = {49, 151, 50, 150};
        for (int count : counts) {
            // Counts are set directly, without a scan. 49 and 151 lie just outside the kept range,
            // and 50 and 150 sit on its edges.
            engine.minutiaeCount = count;
            engine.saveTemplate(activity);
            MedusaHost.idle();
            boolean kept = count >= 50 && count <= 150;
            assertEquals(kept ? "Fingerprint Template has been updated" : "Fingerprint Template could not be updated",
                    ShadowToast.getTextOfLatestToast());
            assertEquals(kept, engine.templateReady);
        }
    }
}
