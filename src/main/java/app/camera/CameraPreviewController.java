/*
 * Drives one legacy Camera for a preview page. The constructor registers for surface events.
 * Either open or surfaceCreated may come first, and whichever comes second starts the preview, as
 * tracked by camera and surfaceReady. The rotation found at open turns both the preview and the
 * captured bitmap, so the kept picture matches what was seen.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import app.ui.fragment.NitratesCaptureFragment;
import util.Logger;

/**
 * The back camera over android.hardware.Camera, previewed in a SurfaceView. The page gets the preview's
 * size and the captured picture, turned upright for the display.
 */
public class CameraPreviewController implements CameraController, SurfaceHolder.Callback {

    private final SurfaceView surfaceView;
    private final Display display;
    private final NitratesCaptureFragment page;
    private Camera camera;
    /**
     * Degrees from displayRotation, kept from open so the capture callback turns the picture by
     * the same amount as the preview.
     */
    private int rotation;
    /** Between surfaceCreated and surfaceDestroyed: the preview can be shown. */
    private boolean surfaceReady;

    public CameraPreviewController(SurfaceView surfaceView, Display display, NitratesCaptureFragment page) {
        this.surfaceView = surfaceView;
        this.display = display;
        this.page = page;
        surfaceView.getHolder().addCallback(this);
    }

    @Override
    public void open() {
        if (camera != null) {
            return;
        }
        // Camera.open throws when the camera is busy or blocked. The failure is logged and camera
        // stays null, so every other call does nothing.
        try {
            camera = Camera.open();
        } catch (RuntimeException e) {
            Logger.error("Camera can't be opened: " + e.getMessage());
        }
        if (camera == null) {
            return;
        }
        rotation = displayRotation();
        // The orientation is set before any preview starts. If the surface is not created yet,
        // surfaceCreated starts the preview later.
        camera.setDisplayOrientation(rotation);
        if (surfaceReady) {
            startPreview(surfaceView.getHolder());
        }
    }

    @Override
    public void release() {
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void takePicture() {
        if (camera == null) {
            return;
        }
        // Only the JPEG callback is passed. A picture that fails to decode gives no result, and a
        // rotation of 0 skips the copy.
        camera.takePicture(null, null, (data, cam) -> {
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            if (bitmap != null && rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                // The matrix makes a filtered, rotated copy; at 90 or 270 width and height swap.
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }
            if (bitmap != null) {
                page.showCapturedResult(bitmap);
            }
        });
    }

    @Override
    public void restartPreview() {
        if (camera != null) {
            camera.startPreview();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Only reports the size to the page; the running preview is not restarted for the new
        // size.
        page.setPreviewSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            // A failure to attach the surface is logged, and the preview is left off.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Logger.error("Camera preview failed: " + e.getMessage());
        }
    }

    /** Degrees that turn the back camera's picture upright on this display. */
    private int displayRotation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int degrees;
        switch (display.getRotation()) {
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
            default: degrees = 0;
        }
        // Example: a sensor at 90 on a display at ROTATION_0 gives 90; at ROTATION_270 it gives
        // (90 - 270 + 360) % 360 = 180. Adding 360 keeps the result non-negative.
        return (info.orientation - degrees + 360) % 360;
    }
}
