/*
 * Captures a still through CameraX and turns it into a downscaled, rotation-corrected Bitmap held
 * in CameraState; on apply, it saves that bitmap as the measurement's history photo. takePicture
 * needs the owner to set imageCapture first; otherwise nothing is captured and busy stays false.
 * The capture result arrives on a pool thread, where a centred square crop rect is set, the image
 * is decoded and closed, and busy is cleared. applyPicture saves only when a picture exists, keeps
 * busy true until the save finishes, then calls the owner's callback.
 */
package com.cyvetec.greentest.ui3.camera

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import com.cyvetec.greentest.GreentestApplication
import com.cyvetec.greentest.ui3.share.ShareHelper
import config.Constants
import java.util.concurrent.Executors
import measure.Measure2
import util.Logger
import viewmodel.CameraState

class CameraWorker(
    private val shareHelper: ShareHelper,
    private val measure: Measure2,
    private val applyPictureCallback: () -> Unit

) {

    private fun applyPicture() {

        // Nothing is saved and the callback is not called while no picture exists.
        if (cameraVM.picture != null) {

            // busy stays true for the whole asynchronous save and is cleared in its completion,
            // before the callback runs.
            cameraVM.busy = true
            GreentestApplication.storage.saveHistoryPhotoAsync(
                measure.id,
                cameraVM.picture
            ) {
                cameraVM.busy = false
                applyPictureCallback.invoke()
            }

        }
    }

    val cameraVM: CameraState = CameraState(
        { takePicture() },
        { applyPicture() }
    )
    /**
     * Must be set before takePicture; CameraFragment assigns it in onViewCreated.
     */
    var imageCapture: ImageCapture? = null

    private fun calculateInSampleSize(
        options: BitmapFactory.Options,
        reqWidth: Int, rotation: Int
    ): Int { // Raw height and width of image

        // Doubles the sample size while half the width still reaches reqWidth, so the decoded
        // width stays at least reqWidth; for width 4000 and reqWidth 1000, halfWidth is 2000,
        // giving 2, then 4, then stopping at 500, which decodes to 1000 wide.
        var inSampleSize = 1
        // For 90 or 270 degrees, the stored height becomes the shown width after rotation, so it
        // is compared instead.
        val width = if (rotation == 90 || rotation == 270) options.outHeight else options.outWidth
        if (width > reqWidth) {
            val halfWidth = width / 2
            while (halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    private fun cropToSquare(image: ImageProxy): ImageProxy {
        // Example: 640x480 gives side 480 and rect (80, 0, 560, 480), centred horizontally.
        val newSide = if (image.width < image.height) {
            image.width
        } else {
            image.height
        }
        val cropRect = Rect(
            (image.width - newSide) / 2,
            (image.height - newSide) / 2,
            image.width - (image.width - newSide) / 2,
            image.height - (image.height - newSide) / 2
        )
        // Only the crop rect changes and the same proxy is returned, so the caller still owns and
        // closes it.
        image.cropRect = cropRect
        return image
    }

    private fun takePicture() {
        // busy is set only when a capture can start; a null imageCapture makes the call below do
        // nothing.
        cameraVM.busy = imageCapture != null
        imageCapture?.takePicture(
            Executors.newCachedThreadPool(),
            object : ImageCapture.OnImageCapturedCallback() {
                @SuppressLint("UnsafeExperimentalUsageError")
                override fun onCaptureSuccess(image: ImageProxy) {
                    Logger.log("Captured resolution: ${image.width}x${image.height}")
                    // decodeBitmap reads the image before close releases its buffers.
                    cameraVM.picture = decodeBitmap(cropToSquare(image))
                    image.close()
                    cameraVM.busy = false
                }

                // On failure, any earlier picture is kept.
                override fun onError(error: ImageCaptureException) {
                    cameraVM.busy = false
                }
            }
        )
    }

    private fun decodeBitmap(image: ImageProxy): Bitmap? {
        var bitmap: Bitmap? = null
        try {

            // A null byte array leaves bitmap null.
            ImageUtil.imageToByteArray(image)?.also { data ->

                val rotation = image.imageInfo.rotationDegrees

                val options = BitmapFactory.Options()
                // This first pass reads only the dimensions, so inSampleSize can be chosen before
                // any pixels are decoded.
                options.inJustDecodeBounds = true
                BitmapFactory.decodeByteArray(
                    data, 0, data.size,
                    options
                )
                options.inSampleSize = calculateInSampleSize(options, Constants.PHOTO_SIZE, rotation)

                options.inJustDecodeBounds = false

                BitmapFactory.decodeByteArray(
                    data, 0, data.size,
                    options
                )!!.let { initBitmap ->

                    Logger.log("Decoded bitmap resolution: ${initBitmap.width}x${initBitmap.height}")

                    // Scales so the shorter side becomes PHOTO_SIZE with the aspect ratio kept; a
                    // 1600x1200 landscape gets width 1.33 times PHOTO_SIZE.
                    val desiredWidth = if (initBitmap.width < initBitmap.height) Constants.PHOTO_SIZE
                    else (
                            initBitmap.width.toFloat() / initBitmap.height.toFloat() * Constants.PHOTO_SIZE
                                ).toInt()

                    // Testing desiredWidth picks the portrait case, where height is height/width
                    // times PHOTO_SIZE; otherwise height is PHOTO_SIZE.
                    val desiredHeight =
                        if (desiredWidth == Constants.PHOTO_SIZE) (
                                initBitmap.height.toFloat() / initBitmap.width.toFloat() * Constants.PHOTO_SIZE
                                ).toInt()
                        else Constants.PHOTO_SIZE


                    val resultBitmap =
                        if (initBitmap.width != desiredWidth || initBitmap.height != desiredHeight) {
                            Logger.log("Additional scaling needed")
                            Bitmap.createScaledBitmap(
                                initBitmap,
                                desiredWidth,
                                desiredHeight,
                                true
                            )
                        } else initBitmap

                    Logger.log("Res bitmap resolution: ${resultBitmap.width}x${resultBitmap.height}")


                    // Rotation comes after scaling, so it works on the smaller bitmap; a 90 or 270
                    // degree turn swaps the final width and height.
                    bitmap = if (rotation != 0) {
                        // initialize the rotation matrix
                        val rotateMatrix = Matrix()
                        rotateMatrix.postRotate(rotation.toFloat())

                        Bitmap.createBitmap(
                            resultBitmap, 0, 0,
                            resultBitmap.width, resultBitmap.height,
                            rotateMatrix, true
                        )
                    } else {
                        // no rotation needed
                        resultBitmap
                    }

                }
            }

        } catch (ignore: ImageUtil.CodecFailedException) {

        }

        // Null when no bytes were produced or the codec failed.
        return bitmap
    }

}
