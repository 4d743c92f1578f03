/*
 * Launches whatever activity the package manager names as the package's launch entry, then walks
 * the visible views and writes a PNG of the window. Any showing MedusaHost dialog is drawn centred
 * over it. Nothing is asserted: the run fails only if launching, drawing or writing the file
 * throws. NATIVE graphics mode makes Bitmap and Canvas draw real pixels, so the PNG shows the
 * views.
 */
package com.welvano.medusa;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app as Android does: the launcher activity named in the manifest, on the device that
 * MedusaHost describes. Prints what the screen shows and saves it as target/medusa-start.png.
 * Run it with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CanvasSurfaceView.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        MedusaHost.device();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the named class is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        MedusaHost.idle();
        // Only Medusa_Activity gets its surface set up; any other launcher is shown as built.
        if (activity instanceof Medusa_Activity) {
            MedusaHost.surface((Medusa_Activity) activity);
        }

        System.out.println("Screen of " + launcher.getSimpleName() + ":");
        print(activity.getWindow().getDecorView(), "  ");
        AlertDialog dialog = MedusaHost.dialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            print(dialog.getWindow().getDecorView(), "  ");
        }
        screenshot(activity, dialog, "target/medusa-start.png");
        System.out.println("Screenshot: target/medusa-start.png");
    }

    private static void print(View view, String indent) {
        // GONE and INVISIBLE views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and check boxes are TextViews, so a disabled Button with text Save prints "
        // Button: Save (disabled)". A TextView with empty text prints nothing, but its children
        // are still walked.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String kind = view.getClass().getSimpleName();
            String state = view.isEnabled() ? "" : " (disabled)";
            System.out.println(indent + kind + ": " + ((TextView) view).getText() + state);
        } else if (view instanceof SurfaceView) {
            // The SurfaceView needs an id from resources; with no id, getResourceEntryName throws.
            System.out.println(indent + view.getClass().getSimpleName() + " " + view.getResources().getResourceEntryName(view.getId())
                    + " " + view.getWidth() + "x" + view.getHeight());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // The indent is passed unchanged, so the output is a flat list, not a tree.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    /** The activity's window with the dialog's window drawn over its middle. */
    private static void screenshot(Activity activity, AlertDialog dialog, String path) throws IOException {
        View screen = activity.getWindow().getDecorView();
        // createBitmap throws if either size is 0, so the window must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // Centres the dialog. On a 480x800 screen with a 400x300 dialog this moves the canvas
            // by (40, 250).
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so Android ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
