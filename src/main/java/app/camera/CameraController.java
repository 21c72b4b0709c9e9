/*
 * Declares the camera's lifecycle and capture calls: a page opens it when shown, releases it when
 * hidden, and restarts the preview after each capture.
 */
package app.camera;

/**
 * The camera of the nitrates photo page: opened on resume, released on pause.
 */
public interface CameraController {

    /** Side in pixels of the square photo kept with a result. */
    int TARGET_SIZE = config.Constants.PHOTO_SIZE;

    void open();

    void release();

    /** Captures one picture; the page gets it through showCapturedResult. */
    void takePicture();

    /** Shows the live preview again after a capture. */
    void restartPreview();
}
