/*
 * Builds a shareable PNG of a measurement result and hands it to the system share sheet. setResult
 * stores the state, value and product texts. saveAndShare then runs a background task that picks a
 * stored photo and centres it on a white square. addOverlay and fillOverlay draw an inflated
 * overlay layout over the square's left half. The PNG goes to the context's cache directory and is
 * shared from the main thread, and both success and failure re-enable the fragment's controls.
 */
package app.result;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.database.MeasurementDatabase;

import util.FontLoader;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.ui.fragment.home.NitratesDetectionFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResultExporter {
    /**
     * Taken from the fragment at construction; used to inflate the overlay, reach the cache
     * directory, start the chooser and show the error toast.
     */
    public Context context;
    NitratesDetectionFragment fragment;
    /**
     * State and the three texts below are written only by setResult and read by fillOverlay while
     * the image is drawn, so setResult must run before saveAndShare.
     */
    private NitratesDetectionFragment.State state;
    private String valueText;
    private String productName;
    private String productNorm;
    /**
     * Selects the product image used when no history photo for the fragment's current result can
     * be loaded.
     */
    private int sampleId;
    private int position;

    public ResultExporter(NitratesDetectionFragment fragment, int position, int sampleId) {
        // requireContext throws if the fragment is not attached, so the exporter must be created
        // while it is.
        this.context = fragment.requireContext();
        this.fragment = fragment;
        this.sampleId = sampleId;
        this.position = position;
    }

    /**
     * Decodes the bytes and draws them vertically centred on a white square whose side equals the
     * photo's width. For a 1000x600 photo the square is 1000x1000 and the photo sits at top
     * (1000-600)/2 = 200, leaving white bands of 200 above and below.
     */
    private Bitmap toSquare(byte[] data) {
        Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        int width = bitmap.getWidth();
        Bitmap background = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
        background.eraseColor(0xffffffff);
        Canvas canvas = new Canvas(background);
        float left = 0;
        float top = (background.getHeight() - bitmap.getHeight()) / 2;
        canvas.drawBitmap(bitmap, left, top, null);
        // createBitmap with a config returns a mutable bitmap, so addOverlay draws on this same
        // object and ignoring its return value still keeps the overlay.
        addOverlay(background);
        return background;
    }

    /**
     * Exposes the cache file as a content URI through the FileProvider authority given, not as a
     * file path, and lets the user pick the receiving app in a chooser.
     */
    private void shareFile(File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        Uri photoUri = FileProvider.getUriForFile(this.context, "com.cyvetec.greentest.share_provider", file);
        intent.putExtra(Intent.EXTRA_STREAM, photoUri);
        intent.setType("image/png");
        context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_send_to)));
    }

    /**
     * Lays the overlay out at half the bitmap's height wide and full height tall, anchored
     * top-left, then renders it onto the bitmap; on a 1000-pixel square it covers the left
     * 500x1000.
     */
    public Bitmap addOverlay(Bitmap bitmap) {

        int height = bitmap.getHeight();
        int width = height / 2;
        RelativeLayout overlay;
        {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated without a parent, so nothing sizes it; the explicit measure and layout
            // calls below do that before drawing.
            View main = inflater.inflate(R.layout.layout_camera_left_overlay, null);
            overlay = main.findViewById(R.id.overlay);
        }

        RelativeLayout.LayoutParams overlayLp = new RelativeLayout.LayoutParams(width,height);
        overlay.setLayoutParams(overlayLp);
        fillOverlay(overlay, height);

        // A detached view gets no size until measured and laid out, so without these two calls
        // draw would not fill the requested 500x1000 area.
        overlay.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, width, height);

        // Canvas needs a mutable bitmap. An immutable one is copied and the original recycled
        // unless copy returned the same object, so callers must use the returned bitmap rather
        // than the one they passed.
        if (!bitmap.isMutable()) {
            Bitmap original = bitmap;
            bitmap = bitmap.copy(bitmap.getConfig(), true);
            if (original != bitmap) {
                original.recycle();
            }
        }
        Canvas canvas = new Canvas(bitmap);
        overlay.draw(canvas);

        return bitmap;
    }

    /**
     * Sizes and positions each child as a fraction of size and sets its texts. With size 1000:
     * textSize 52.63, edge 120, valueSize 104, the badge is 344 wide at top 547, the verdict sits
     * at 680 in 52 px, the comment at 750 with side margins 62 in 34 px, and the norm line at 450.
     */
    public void fillOverlay(RelativeLayout overlay, float size) {

        float textSize = (float) (size / 19d);
        final float edge = (float) (3.0 * size / 25.0);

        TextView valueView = overlay.findViewById(R.id.result_value);
        TextView resultView = overlay.findViewById(R.id.result_text);
        TextView commentView = overlay.findViewById(R.id.result_comment);
        TextView productNameView = overlay.findViewById(R.id.product_name);
        TextView productNormView = overlay.findViewById(R.id.product_norma);

        ImageView logo = overlay.findViewById(R.id.logo);
        RelativeLayout.LayoutParams logoLp = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        // A tenth of size above the logo and half of that on each side: 100 and 50 for size 1000.
        final int logoEdge = (int) (0.1 * size);
        logoLp.topMargin = logoEdge;
        logoLp.leftMargin = logoEdge / 2;
        logoLp.rightMargin = logoEdge / 2;

        // textSize is truncated before doubling, so 52.63 gives 104, not 105.
        final int valueSize = 2 * (int) textSize;
        RelativeLayout.LayoutParams valueLp = (RelativeLayout.LayoutParams) valueView.getLayoutParams();
        valueLp.height = valueSize;
        valueLp.width = valueSize + 2 * (int) edge;
        valueLp.topMargin = (int) (0.6 * size - textSize);
        valueView.setLayoutParams(valueLp);
        // The rounded badge gets its fill colour only inside the switch below.
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(textSize);
        valueView.setBackground(shape);
        valueView.setText(valueText);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        int color;

        // Each of the three states sets its own colour and texts for badge, verdict and comment;
        // any other state leaves the badge without a colour and both texts as inflated.
        switch (state) {
            case MEASURED_NORMAL:
                color = R.color.normal_green;
                shape.setColor(GreentestApplication.instance.getResources().getColor(color));
                resultView.setText(FontLoader.getString(R.string.pass));
                commentView.setText(FontLoader.getString(R.string.nitrates_low_message));
                resultView.setTextColor(FontLoader.getColor(color));
                commentView.setTextColor(FontLoader.getColor(color));
                break;
            case MEASURED_CAUTION:
                color = R.color.normal_yellow;
                shape.setColor(GreentestApplication.instance.getResources().getColor(color));
                resultView.setText(FontLoader.getString(R.string.caution));
                commentView.setText(FontLoader.getString(R.string.nitrates_elevated_message));
                resultView.setTextColor(FontLoader.getColor(color));
                commentView.setTextColor(FontLoader.getColor(color));
                break;
            case MEASURED_DANGER:
                color = R.color.normal_red;
                shape.setColor(GreentestApplication.instance.getResources().getColor(color));
                resultView.setText(FontLoader.getString(R.string.nitrates_danger));
                commentView.setText(FontLoader.getString(R.string.nitrates_excessive_message));
                resultView.setTextColor(FontLoader.getColor(color));
                commentView.setTextColor(FontLoader.getColor(color));
                break;
        }
        RelativeLayout.LayoutParams resultLp = (RelativeLayout.LayoutParams) resultView.getLayoutParams();
        resultLp.topMargin = (int) (0.68 * size);
        resultView.setLayoutParams(resultLp);
        resultView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (0.5f * valueSize));

        // Integer division: valueSize 104 gives 34, shared by the comment and the norm text.
        final float bodySize = valueSize / 3;
        {
            RelativeLayout.LayoutParams commentLp = (RelativeLayout.LayoutParams) commentView.getLayoutParams();
            commentLp.topMargin = (int) (0.75 * size);
            commentLp.leftMargin = (int) (size / 16f);
            commentLp.rightMargin = commentLp.leftMargin;
            commentView.setLayoutParams(commentLp);
            commentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodySize);
        }

        // The cast applies before scaling, so 52.63 gives 52 * 5 / 4 = 65.
        final int productSize = (int) textSize * 5 / 4;

        productNameView.setText(productName);
        productNameView.setTextSize(TypedValue.COMPLEX_UNIT_PX, productSize);

        // Width is capped at half of size and the height spec 0 is unspecified, so the measured
        // height reflects how many lines the name wraps to; that height then puts the name right
        // above the norm line.
        productNameView.measure(View.MeasureSpec.makeMeasureSpec((int) size / 2, View.MeasureSpec.AT_MOST), 0);

        {
            RelativeLayout.LayoutParams productNameLp = (RelativeLayout.LayoutParams) productNameView.getLayoutParams();
            productNameLp.topMargin = (int) (0.45 * size - productNameView.getMeasuredHeight());

            RelativeLayout.LayoutParams productNormLp = (RelativeLayout.LayoutParams) productNormView.getLayoutParams();
            productNormView.setText(productNorm);
            productNormLp.topMargin = (int) (0.45 * size);

            // Lift the product name a little above the norm line
            int step = productNormLp.topMargin - productNameLp.topMargin;
            // step equals the name's measured height. With the norm at 450 and a height of 80, the
            // name starts at 370, and 370 - 8.0 truncates back to int 362.
            productNameLp.topMargin -= 0.1 * step;
            productNameView.setLayoutParams(productNameLp);

            productNormView.setLayoutParams(productNormLp);
            productNormView.setTextSize(TypedValue.COMPLEX_UNIT_PX, bodySize);
        }
    }


    /**
     * Only stores values; nothing is drawn until saveAndShare renders the overlay.
     */
    public void setResult(NitratesDetectionFragment.State state, String valueText, String productName, String productNorm) {
        this.state = state;
        this.valueText = valueText;
        this.productName = productName;
        this.productNorm = productNorm;
    }

    /**
     * Photo loading, rendering and the file write run on the AsyncTask background thread; the
     * toast or the share runs on the main thread. On a write failure the task cancels itself,
     * which makes onCancelled run in place of onPostExecute.
     */
    public void saveAndShare() {
        AsyncTask task = new AsyncTask() {
            private final String filePrefix = "greentest_measure_result";
            File file;

            @Override
            protected Object doInBackground(Object[] params) {
                MeasurementDatabase storage = GreentestApplication.storage;
                byte[] data = null;
                // -1 means the fragment has no current result, and the product image for sampleId
                // is used instead.
                long currentResultId = fragment.currentResultId();

                boolean exists = currentResultId != -1;
                // The short-circuit && calls loadHistoryPhoto only for a real id, and its boolean
                // decides whether a history photo is read.
                exists = exists && storage.loadHistoryPhoto(null, currentResultId, 0, 0);

                if (exists) {
                    data = storage.getHistoryPhoto(currentResultId);
                } else {
                    data = storage.getProductImage(sampleId);
                }

                Bitmap waterMarked = toSquare(data);

                try {
                    // The per-second timestamp gives each export its own name unless two run
                    // within the same second.
                    SimpleDateFormat sdf = new SimpleDateFormat("_yyyyMMdd_HHmmss");
                    Date resultdate = new Date();
                    final File photo = new File(context.getCacheDir(), filePrefix + sdf.format(resultdate) + ".png");
                    // Stored in a task field so onPostExecute can share it.
                    file = photo;
                    try (FileOutputStream stream = new FileOutputStream(photo)) {
                        // PNG is lossless, so the quality value 100 does not change the output.
                        waterMarked.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        stream.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Cancelling routes completion to onCancelled, so a failed write never reaches
                    // shareFile.
                    cancel(true);
                }
                return null;
            }

            @Override
            protected void onCancelled() {
                Toast.makeText(context, context.getResources().getString(R.string.share_error), Toast.LENGTH_SHORT).show();
                fragment.setControlsEnabled(true);
            }

            @Override
            protected void onPostExecute(Object o) {
                shareFile(this.file);
                fragment.setControlsEnabled(true);
            }

        };
        task.execute();
    }
};
