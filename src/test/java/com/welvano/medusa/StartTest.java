package com.welvano.medusa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.Camera;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
public class StartTest {
    @Before
    public void device() {
        MedusaHost.device();
    }

    @Test
    public void startOpensAndConfiguresTheCamera() {
        ShadowBuild.setManufacturer("HUAWEI");
        Medusa_Activity activity = MedusaHost.scanner();

        Camera.Parameters parameters = activity.camera.getParameters();
        assertEquals("torch", parameters.getFlashMode());
        assertEquals(3, parameters.getZoom());
        assertEquals(-3, parameters.getExposureCompensation());
        assertTrue(activity.scanner.memoryReserved);
        assertEquals("Place finger under the camera...", ((TextView) activity.findViewById(R.id.txtStatus)).getText().toString());
    }
}
