/*
 * Checks the save-images action after one scan: which files land in the scanner's save directory,
 * their names, sizes and pixels, and the toast shown. @Before gives every test a scanned activity.
 * Each test then saves, calls MedusaHost.idle() before looking, and reads the directory sorted by
 * name.
 */
package com.welvano.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
public class SaveImagesTest {
    private Medusa_Activity activity;

    @Before
    public void scanned() {
        MedusaHost.device();
        MedusaHost.quiet();
        activity = MedusaHost.scanner();
        MedusaHost.scan(activity, new FingerFrames(2).frame(0, 0, 0, 8, 1));
    }

    private String[] saved() {
        // list() order is not fixed, so the names are sorted and the tests can index them by
        // suffix.
        String[] names = activity.scanner.getSaveDirectory().list();
        Arrays.sort(names);
        return names;
    }

    /** How many pixels are clearly red or green, not grey. */
    private static int coloured(BufferedImage image) {
        int count = 0;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                int rgb = image.getRGB(x, y);
                // Compares only red and green: 0xFF2020 gives |255 - 32| = 223 and counts, while
                // grey 0x808080 gives 0 and does not. Blue is ignored.
                count += Math.abs(((rgb >> 16) & 0xFF) - ((rgb >> 8) & 0xFF)) > 60 ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void theFingerItsRidgesAndItsMinutiaeAreSavedAsImages() throws IOException {
        assertTrue(activity.saveImageButton.isEnabled());
        activity.saveImageButton.performClick();
        MedusaHost.idle();

        assertEquals("Images saved in folder Pictures/Medusa", ShadowToast.getTextOfLatestToast());
        String[] names = saved();
        assertEquals(3, names.length);
        // Sorting puts _binary, _finger and _minutiae in that order, since b < f < m.
        assertTrue(names[0].matches("Fingerprint_\\d{14}_binary\\.jpg"));
        assertTrue(names[1].endsWith("_finger.jpg") && names[2].endsWith("_minutiae.jpg"));
        BufferedImage[] images = new BufferedImage[3];
        for (int i = 0; i < 3; i++) {
            images[i] = ImageIO.read(new File(activity.scanner.getSaveDirectory(), names[i]));
            assertEquals(320, images[i].getWidth());
            assertEquals(240, images[i].getHeight());
        }
        assertEquals(0, coloured(images[0]));
        // The minutiae image needs more than ten coloured pixels per minutia, while the binary
        // image must have none.
        assertTrue(coloured(images[2]) > 10 * activity.scanner.minutiaeCount);
    }

    @Test
    public void debugModeAddsTheTemplateAndRawDataTheFourStages() {
        // With both flags set, the save gives eight files instead of three.
        activity.scanner.debugMode = true;
        activity.scanner.saveRawData = true;
        activity.btnOnSaveImage(activity.saveImageButton);
        MedusaHost.idle();

        String[] names = saved();
        assertEquals(8, names.length);
        String prefix = names[0].substring(0, names[0].lastIndexOf('_'));
        // In sorted order, _mGAngRepos comes before _minutiae because 'G' sorts before 'i'.
        String[] suffixes = {"_angle.bin", "_binary.bin", "_binary.jpg", "_finger.jpg", "_mGAngRepos.bin", "_minutiae.jpg", "_template.bin", "_thin.bin"};
        for (int i = 0; i < 8; i++) {
            assertEquals(prefix + suffixes[i], names[i]);
        }
        File template = new File(activity.scanner.getSaveDirectory(), prefix + "_template.bin");
        // All values are four bytes. With 10 minutiae this is 4 * (2 + 40 + 4) = 184 bytes.
        assertEquals(4 * (2 + 4 * activity.scanner.minutiaeCount + 4), template.length());
        // Four bytes for each pixel of a 320 by 240 image: 307200 bytes.
        assertEquals(4 * 320 * 240, new File(activity.scanner.getSaveDirectory(), prefix + "_thin.bin").length());
    }

    @Test
    public void aFolderThatCannotBeMadeIsReported() throws IOException {
        // Pictures leads where no one, root included, can make a folder.
        Path pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toPath();
        // Files.delete throws unless Pictures exists and is empty, so this must run before
        // anything is saved there.
        Files.delete(pictures);
        Files.createSymbolicLink(pictures, Paths.get("/proc/self"));
        activity.btnOnSaveImage(activity.saveImageButton);
        MedusaHost.idle();
        assertEquals("Can't create directory to save images.", ShadowToast.getTextOfLatestToast());
    }
}
