/*
 * Scans one synthetic finger and counts pixel colours to check that the process view drew the
 * finger, its ridges and enough marked minutiae. It then checks that a progress update returns
 * quickly and sets the status text. Native graphics mode makes the bitmap hold real rendered
 * pixels, which the counts depend on.
 */
package com.welvano.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DisplayTest {
    @Test
    public void theProcessViewShowsTheFingerItsRidgesAndItsMinutiae() throws IOException {
        MedusaHost.device();
        MedusaHost.quiet();
        Medusa_Activity activity = MedusaHost.scanner();
        MedusaHost.scan(activity, new FingerFrames(1).frame(0, 0, 0, 8, 1));

        Bitmap shown = ((CanvasSurfaceView) Shadow.extract(activity.findViewById(R.id.svProcess))).bitmap;
        // Written out as a PNG for a person to look at; no assertion reads the file.
        try (FileOutputStream out = new FileOutputStream("target/medusa-process.png")) {
            shown.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        int ridges = 0, endings = 0, bifurcations = 0, finger = 0;
        for (int x = 0; x < shown.getWidth(); x++) {
            for (int y = 0; y < shown.getHeight(); y++) {
                int colour = shown.getPixel(x, y);
                ridges += colour == 0xFF00A0FF ? 1 : 0;
                endings += colour == 0xFFFF0000 ? 1 : 0;
                bifurcations += colour == 0xFF00C000 ? 1 : 0;
                // A finger pixel is one whose blue equals its green and is below 180, so a mid or
                // dark grey; the red channel isn't compared.
                finger += (colour & 0xFF) == ((colour >> 8) & 0xFF) && (colour & 0xFF) < 180 ? 1 : 0;
            }
        }
        assertTrue(ridges > shown.getWidth() * shown.getHeight() / 5);
        assertTrue(finger > shown.getWidth() * shown.getHeight() / 10);
        assertTrue(endings > 0 && bifurcations > 0);
        // On average there must be more than ten marked pixels for each minutia the engine
        // counted; for example, 100 minutiae need over 1000 red or green pixels.
        assertTrue(endings + bifurcations > 10 * activity.scanner.minutiaeCount);
        long start = System.nanoTime();
        // The update with value 2003 must return within one second and leave the status reading
        // Processing Texture.
        new ScanTask(activity).onProgressUpdate(2003);
        assertTrue(System.nanoTime() - start < 1_000_000_000L);
        assertEquals("Processing Texture", activity.statusText.getText().toString());
    }
}
