/*
 * Builds a square PNG of a measurement and offers it to other apps through a send chooser. share
 * starts a coroutine. shareAsync runs saveMeasureImage on the IO dispatcher, which picks an image
 * source, draws it centred on white through renderBitmap, and writes the file to the cache
 * directory. renderBitmap then calls renderOverlay, which uses bindOverlayData to draw the result
 * panel over the left half of the picture. If the file was written, shareFile wraps it in a
 * content URI and opens the chooser.
 */
package com.cyvetec.greentest.ui3.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import app.measure.MeasureFormatter
import com.cyvetec.greentest.GreentestApplication
import com.cyvetec.greentest.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import measure.Measure2 as Measure
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import imaging.ImageSizes

class ShareHelper(private val context: Context, private val measureStyle: MeasureFormatter) {
    private val fileNamePrefix = "greentest_measure_result"
    private val cacheDir: File = context.cacheDir

    private fun renderBitmap(measure: Measure, imageBlob: ByteArray, scale: Boolean): Bitmap {
        val size = ImageSizes.size

        var bitmap = BitmapFactory.decodeByteArray(imageBlob, 0, imageBlob.size)
        if (scale) {
            // Each side is multiplied by 5, so a 40x40 image becomes 200x200.
            bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.width * 5, bitmap.height * 5, true)
        }

        val pic = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        pic.eraseColor(Color.WHITE)
        val canvas = Canvas(pic)
        // Offsets centre the image on the square. With size 500 and a 200 px wide image, x is 150.
        // If the image is larger than the square, the offset goes negative and the edges are cut
        // off.
        val xCenter = ((pic.width - bitmap.width) / 2).toFloat()
        val yCenter = ((pic.height - bitmap.height) / 2).toFloat()

        canvas.drawBitmap(bitmap, xCenter, yCenter, null)

        // The return value is ignored here. A bitmap from createBitmap is mutable, so the overlay
        // is drawn straight into pic.
        renderOverlay(measure, pic)

        return pic
    }

    private fun saveMeasureImage(measure: Measure): File? {
        val storage = GreentestApplication.storage
        // The Boolean result decides whether the measurement's own history photo is used.
        val hasPhoto = storage.loadHistoryPhoto(null, measure.id, 0, 0)

        // only group images are scaled up before drawing
        var scale = true
        // Sources are checked in order: the history photo, then product id -1 (group image,
        // scaled), then any other non-zero id (product image, not scaled), and finally id 0 (group
        // image, scaled).
        val imageBlob: ByteArray = if (hasPhoto) {
            scale = false
            storage.getHistoryPhoto(measure.id)
        } else if (measure.productId == -1L) {
            storage.getProductGroupImage(measure.productId.toInt())
        } else if (measure.productId != 0L) {
            scale = false
            storage.getProductImage(measure.productId)
        } else {
            storage.getProductGroupImage(measure.productId.toInt())
        }
        val bitmap = renderBitmap(measure, imageBlob, scale)

        try {
            // The name is precise to the second, so two shares within the same second write to the
            // same file.
            val timeStamp = SimpleDateFormat("_yyyyMMdd_HHmmss", Locale.US)
            val date = Date()
            val tmpFile = File(cacheDir, fileNamePrefix + timeStamp.format(date) + ".png")
            val out = FileOutputStream(tmpFile)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            out.flush()
            out.close()

            return tmpFile
        } catch (t: Exception) {
            t.printStackTrace()
        }

        return null
    }

    private fun shareFile(tmpFile: File) {
        val sharingIntent = Intent(Intent.ACTION_SEND)
        // The authority string has to match a FileProvider declared for the app, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(context, "com.cyvetec.greentest.share_provider", tmpFile)
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri)
        sharingIntent.type = "image/png"

        context.startActivity(Intent.createChooser(sharingIntent, context.resources.getText(R.string.share_send_to)))
    }

    fun renderOverlay(measure: Measure, pic: Bitmap): Bitmap? {
        val height = pic.height
        // The overlay is half as wide as it is tall. Laid out at 0,0, it covers the left half of
        // the square.
        val width = height / 2

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.layout_share_overlay, null)
        val overlay = view.findViewById<ConstraintLayout>(R.id.overlay)
        overlay.layoutParams = ConstraintLayout.LayoutParams(width, height)
        bindOverlayData(measure, overlay, height.toFloat())

        val measuredSpecWidth = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY)
        val measuredSpecHeight = View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY)
        // The view is never attached to a window, so without this measure and layout step it would
        // have zero size and draw nothing.
        overlay.measure(measuredSpecWidth, measuredSpecHeight)
        overlay.layout(0, 0, width, height)

        var mutablePic: Bitmap = pic
        // An immutable bitmap is replaced by a mutable copy and the original is recycled, so
        // callers must use the returned bitmap.
        if (!mutablePic.isMutable) {
            val newPic: Bitmap = mutablePic.copy(mutablePic.config, true)
            if (mutablePic != newPic) {
                mutablePic.recycle()
            }
            mutablePic = newPic
        }

        val canvas = Canvas(mutablePic)
        overlay.draw(canvas)
        return mutablePic
    }

    fun bindOverlayData(measure: Measure, overlay: ConstraintLayout, height: Float) {
        // One value sets both the corner radius and the text size in px. With a height of 950,
        // both are 50.
        val backgroundCornerRadius = (height / 19.0).toFloat()
        val resultValue = overlay.findViewById<TextView>(R.id.result_value)
        val resultText = overlay.findViewById<TextView>(R.id.result_text)
        val productName = overlay.findViewById<TextView>(R.id.product_name)

        val bg = GradientDrawable()
        bg.cornerRadius = backgroundCornerRadius
        resultValue.background = bg

        resultValue.text = measureStyle.formatValue(measure) + " " + measureStyle.unit
        resultValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, backgroundCornerRadius)

        val color = measureStyle.getColor(measure)
        bg.setColor(color)
        resultText.setTextColor(color)
        resultText.text = measureStyle.getConclusion(measure)

        // Product id 0 shows the background-radiation label. Any other id looks up the product's
        // name.
        productName.text = if (measure.productId.toInt() == 0) context.getString(R.string.bg_radiation) else GreentestApplication.storage.getProductById(measure.productId.toInt()).name
    }

    fun share(measure: Measure) {
        // The coroutine runs on the default dispatcher, so shareFile also runs off the main thread
        // after the file is saved.
        GlobalScope.launch {
            shareAsync(measure)
        }
    }

    suspend fun shareAsync(measure: Measure) {
        // Calling async and awaiting at once just moves the disk work to the IO dispatcher and
        // suspends until it finishes.
        val file = GlobalScope.async(Dispatchers.IO) {
            saveMeasureImage(measure)
        }.await()
        if (file != null) shareFile(file)
    }
}
