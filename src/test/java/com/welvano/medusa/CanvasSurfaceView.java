/*
 * Backs each shadowed SurfaceView with a real bitmap so tests can read back what the app drew. The
 * fake holder swaps in a bitmap of the new size on every surface change, and each lockCanvas wraps
 * the current bitmap in a new Canvas.
 */
package com.welvano.medusa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

/** The host's surfaces with something to draw on: each holder draws on a bitmap of the surface's size. */
@Implements(SurfaceView.class)
public class CanvasSurfaceView extends ShadowSurfaceView {
    Bitmap bitmap = Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888);

    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        @Override
        public void emitSurfaceChanged(int format, int width, int height) {
            // Made before super notifies the callbacks, so any callback that locks the canvas
            // draws at the new size.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            super.emitSurfaceChanged(format, width, height);
        }

        @Override
        public Canvas lockCanvas() {
            return new Canvas(bitmap);
        }
    };

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Override
    public FakeSurfaceHolder getFakeSurfaceHolder() {
        return holder;
    }
}
