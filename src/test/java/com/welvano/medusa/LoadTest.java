/*
 * Feeds hand-built template files to FingerprintEngine.loadTemplate and checks which ones become
 * the template. Each load writes the file into the app's private storage, runs the load, idles the
 * main looper so the result is delivered, and reads templateReady. A good file fills the template
 * arrays and bounds. A wrong version, a count outside 50 to 150, a truncated file or no file
 * leaves no template, even right after a good load.
 */
package com.welvano.medusa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class LoadTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private FingerprintEngine engine;

    @Before
    public void engine() {
        MedusaHost.device();
        engine = new FingerprintEngine(true);
        engine.checkMemory(640, 480, 240, 320);
    }

    /** A template file of count minutiae, each block counting up from its own start, then the bounds. */
    private byte[] file(int magic, int count) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The header holds the version negated, as in the file EnrolTest reads back.
        out.writeInt(-magic);
        out.writeInt(count);
        for (int block = 0; block < 4; block++) {
            for (int m = 0; m < count; m++) {
                // Each value shows its block and index: 2007 is block 2 (angle), index 7.
                out.writeInt(block * 1000 + m);
            }
        }
        out.writeInt(10);
        out.writeInt(20);
        out.writeInt(300);
        out.writeInt(220);
        return bytes.toByteArray();
    }

    private boolean load(byte[] content) throws IOException {
        // A null content keeps whatever file is already there, or none.
        if (content != null) {
            try (FileOutputStream out = context.openFileOutput("fingerprintTemplate.bin", Context.MODE_PRIVATE)) {
                out.write(content);
            }
        }
        engine.loadTemplate(context);
        MedusaHost.idle();
        // The load must be over once the looper is idle.
        assertFalse(engine.loading);
        return engine.templateReady;
    }

    @Test
    public void aWellFormedFileBecomesTheTemplate() throws IOException {
        assertTrue(load(file(engine.templateVersion, 60)));
        assertEquals(60, engine.templateMinutiaeCount);
        assertEquals(59, engine.templateMinutiaeX[59]);
        assertEquals(1000, engine.templateMinutiaeY[0]);
        assertEquals(2007, engine.templateMinutiaeAngle[7]);
        assertEquals(3059, engine.templateMinutiaeType[59]);
        assertArrayEquals(new int[]{10, 20, 300, 220}, new int[]{engine.templateBoundsLeft, engine.templateBoundsTop, engine.templateBoundsRight, engine.templateBoundsBottom});
    }

    @Test
    public void aWrongOrShortOrMissingFileLeavesNoTemplate() throws IOException {
        byte[] whole = file(engine.templateVersion, 60);
        byte[][] wrong = {file(engine.templateVersion + 1, 60), file(engine.templateVersion, 49),
                file(engine.templateVersion, 151), Arrays.copyOf(whole, whole.length - 2)};
        for (byte[] content : wrong) {
            // A good load comes first, so each bad file must also clear the template the good one
            // set.
            assertTrue(load(whole));
            assertFalse(load(content));
        }
        assertTrue(load(whole));
        assertTrue(context.deleteFile("fingerprintTemplate.bin"));
        assertFalse(load(null));
    }
}
