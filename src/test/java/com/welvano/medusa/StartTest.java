/*
 * Checks how Medusa_Activity opens and configures the camera: the parameters it sets, a camera
 * that lists no flash modes, and a camera whose open throws. The last test installs the HeldCamera
 * shadow, so Camera.open fails and the test expects a null camera and a toast.
 */
package com.welvano.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
public class StartTest {
    @Before
    public void device() {
        MedusaHost.device();
    }

    @Test
    public void startOpensAndConfiguresTheCamera() {
        // Set before launching, so the activity sees this manufacturer while it starts.
        ShadowBuild.setManufacturer("HUAWEI");
        Medusa_Activity activity = MedusaHost.scanner();

        Camera.Parameters parameters = activity.camera.getParameters();
        assertEquals("torch", parameters.getFlashMode());
        assertEquals(3, parameters.getZoom());
        assertEquals(-3, parameters.getExposureCompensation());
        assertTrue(activity.scanner.memoryReserved);
        assertEquals("Place finger under the camera...", ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
    }

    @Test
    public void aCameraWithoutFlashIsStillConfigured() {
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // Without this key the camera lists no flash modes, yet zoom must still be applied.
        parameters.remove("flash-mode-values");
        camera.setParameters(parameters);
        // Released so the activity can open the camera itself.
        camera.release();
        Medusa_Activity activity = MedusaHost.scanner();

        assertEquals(3, activity.camera.getParameters().getZoom());
    }

    /** A camera that another app holds. */
    @Implements(Camera.class)
    public static class HeldCamera extends ShadowCamera {
        /**
         * Set by the test before launching; open reads it on every call.
         */
        static boolean held;

        @Implementation
        protected static Camera open(int cameraId) {
            if (held) {
                // The real Camera.open also reports a refused connection with a RuntimeException.
                throw new RuntimeException("Fail to connect to camera service");
            }
            return ShadowCamera.open(cameraId);
        }
    }

    @Test
    @Config(shadows = HeldCamera.class)
    public void aCameraThatCannotBeOpenedIsReported() {
        HeldCamera.held = true;
        Medusa_Activity activity = MedusaHost.scanner();

        assertNull(activity.camera);
        assertEquals("Camera could not be started.", ShadowToast.getTextOfLatestToast());
    }
}
