package com.welvano.medusa;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;

/**
 * The device the app runs on: a back camera with zoom and torch, a home launcher and enough memory.
 * Then the user's steps: start the launcher activity, answer the EULA, hold a finger to the camera.
 */
final class MedusaHost {
    static final String LAUNCHER = "com.example.launcher";

    /** Sets up the device. Tasks run in execute(); their results reach the screen when the main looper idles. */
    static void device() {
        Context context = RuntimeEnvironment.getApplication();
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, info);
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "4");
        parameters.set("zoom-ratios", "100,150,200,290,400");
        parameters.set("zoom", "0");
        parameters.set("flash-mode-values", "off,on,torch");
        parameters.set("min-exposure-compensation", "-3");
        parameters.set("max-exposure-compensation", "3");
        parameters.set("exposure-compensation", "0");
        camera.setParameters(parameters);
        camera.release();
        PackageManager pm = context.getPackageManager();
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(pm).addResolveInfoForIntent(homeIntent(), home(LAUNCHER, "Launcher"));
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 500L * 1024 * 1024;
        memory.threshold = 50L * 1024 * 1024;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static Intent homeIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
    }

    static ResolveInfo home(String packageName, String label) {
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = packageName;
        home.activityInfo.name = packageName + ".Home";
        home.activityInfo.applicationInfo = new ApplicationInfo();
        home.activityInfo.applicationInfo.packageName = packageName;
        home.activityInfo.applicationInfo.nonLocalizedLabel = label;
        home.nonLocalizedLabel = label;
        return home;
    }

    /** Turns sound and voice off: a started player plays until the main looper idles. */
    static void quiet() {
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("blnSound", false).putBoolean("blnVoice", false).commit();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The scanner as the launcher starts it. */
    static ActivityController<Medusa_Activity> launch() {
        ActivityController<Medusa_Activity> controller = Robolectric.buildActivity(Medusa_Activity.class).setup();
        idle();
        return controller;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Taps a button of the latest dialog; its listener runs when the main looper idles. */
    static void answer(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Launches, accepts the EULA where it shows, and lets the preview surface get its size: the camera starts. */
    static Medusa_Activity scanner() {
        AlertDialog before = dialog();
        Medusa_Activity activity = launch().get();
        if (dialog() != before) {
            answer(AlertDialog.BUTTON_POSITIVE);
        }
        surface(activity);
        return activity;
    }

    static void surface(Medusa_Activity activity) {
        SurfaceView preview = activity.findViewById(R.id.svPreview);
        ((CanvasSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder().emitSurfaceChanged(ImageFormat.NV21, 240, 320);
        idle();
    }

    /**
     * The camera's part in one scan: it fills its one buffer with the frame and delivers it, and
     * answers each focus request, until a scan has started; then the scan runs to its end.
     */
    static void scan(Medusa_Activity activity, byte[] frame) {
        ShadowCamera camera = shadowOf(activity.camera);
        byte[] buffer = activity.scanner.frameBuffer;
        System.arraycopy(frame, 0, buffer, 0, frame.length);
        ScanTask before = activity.scanTask;
        for (int i = 0; i < 6 && activity.scanTask == before; i++) {
            camera.invokePreviewCallback(buffer);
            if (camera.hasRequestedAutoFocus()) {
                camera.invokeAutoFocusCallback(true, activity.camera);
            }
        }
        idle();
    }

    /** Scans the finger and taps Template. */
    static void enrol(Medusa_Activity activity, byte[] frame) {
        scan(activity, frame);
        activity.saveTemplateButton.performClick();
        idle();
    }

    /** Taps the view that shows this text. */
    static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }
}
