/*
 * Checks fingerprint matching two ways: through the PASS or FAIL text in Medusa_Activity, and
 * directly on a FingerprintEngine with no activity. FingerFrames made with a different number
 * serve as a different finger. In frame(), the first two arguments give a shift and the third a
 * turn, as the cases in aShiftAndASmallTurn show.
 */
package com.welvano.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
public class VerifyTest {
    @Before
    public void device() {
        MedusaHost.device();
        MedusaHost.quiet();
    }

    @Test
    public void theSameFingerPassesOtherFingersFail() {
        Medusa_Activity activity = MedusaHost.scanner();
        FingerFrames finger = new FingerFrames(3);
        MedusaHost.enrol(activity, finger.frame(0, 0, 0, 8, 1));

        MedusaHost.scan(activity, finger.frame(-14, 16, -5, 12, 2));
        assertEquals("PASS", activity.resultText.getText().toString());
        assertEquals(Color.GREEN, activity.resultText.getCurrentTextColor());

        // Both other fingers, 4 and 5, must fail.
        for (long other = 4; other <= 5; other++) {
            MedusaHost.scan(activity, new FingerFrames(other).frame(0, 0, 0, 8, 1));
            assertEquals("FAIL", activity.resultText.getText().toString());
            assertEquals(Color.RED, activity.resultText.getCurrentTextColor());
        }
    }

    /** The rules the match rests on, straight through the engine: a shift and a small turn are allowed. */
    @Test
    public void aShiftAndASmallTurnAreAllowedAWideTurnAndAnotherFingerAreNot() {
        FingerprintEngine engine = new FingerprintEngine(true);
        // The engine is driven in order: checkMemory, a scan, extractFeatures and saveTemplate to
        // enrol. Each probe after that is a scan followed by matchTemplate.
        engine.checkMemory(640, 480, 240, 320);
        FingerFrames finger = new FingerFrames(7);
        scan(engine, finger.frame(0, 0, 0, 8, 1));
        engine.extractFeatures();
        engine.saveTemplate(RuntimeEnvironment.getApplication());
        // The check of templateReady comes only after idle().
        MedusaHost.idle();
        assertTrue(engine.templateReady);

        double[][] allowed = {{36, -40, 0}, {0, 0, 15}, {0, 0, -15}};
        for (double[] move : allowed) {
            scan(engine, finger.frame(move[0], move[1], move[2], 10, 3));
            engine.matchTemplate();
            // matchMessage is used as the assertion text, so a failure shows the engine's reason.
            assertTrue(engine.matchMessage, engine.matched);
        }
        scan(engine, finger.frame(0, 0, 45, 8, 4));
        engine.matchTemplate();
        assertFalse(engine.matchMessage, engine.matched);
        scan(engine, new FingerFrames(8).frame(0, 0, 0, 8, 5));
        engine.matchTemplate();
        assertFalse(engine.matchMessage, engine.matched);
    }

    private static void scan(FingerprintEngine engine, byte[] frame) {
        // Copies the frame to the start of frameBuffer. arraycopy throws if the frame is longer
        // than the buffer.
        System.arraycopy(frame, 0, engine.frameBuffer, 0, frame.length);
        engine.preprocessImage();
    }
}
