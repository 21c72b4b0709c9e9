/*
 * Picks a CameraX encoder by the image's pixel format. It turns CameraX's internal codec exception
 * into this class's own checked one.
 */
package com.cyvetec.greentest.ui3.camera;

import android.graphics.ImageFormat;

import androidx.camera.core.ImageProxy;

/** Turns a captured image into JPEG bytes, handing the work on to CameraX's own codec helpers. */
public final class ImageUtil {

    public static class CodecFailedException extends Exception {
        /**
         * Keeps the CameraX exception as the cause, so its message and stack stay available.
         */
        CodecFailedException(Throwable cause) {
            super(cause);
        }
    }

    private ImageUtil() {
    }

    /** JPEG bytes of the image within its crop rect, or null for a format that has no JPEG encoding here. */
    public static byte[] imageToByteArray(ImageProxy image) throws CodecFailedException {
        try {
            if (image.getFormat() == ImageFormat.JPEG) {
                // Quality 100 is the top of the 0 to 100 JPEG scale.
                return androidx.camera.core.internal.utils.ImageUtil.jpegImageToJpegByteArray(image, image.getCropRect(), 100);
            }
            if (image.getFormat() == ImageFormat.YUV_420_888) {
                // The last argument is a rotation of 0, so the pixels are encoded as captured,
                // with no rotation applied here.
                return androidx.camera.core.internal.utils.ImageUtil.yuvImageToJpegByteArray(image, image.getCropRect(), 100, 0);
            }
            return null;
        } catch (androidx.camera.core.internal.utils.ImageUtil.CodecFailedException e) {
            throw new CodecFailedException(e);
        }
    }
}
