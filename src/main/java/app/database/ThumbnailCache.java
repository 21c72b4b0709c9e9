/*
 * Reads groups, products and images through GreentestApplication.storage and puts bitmaps into
 * ImageViews. Group rows are filtered by the device's flag bits. Small icons are decoded once at a
 * reduced size and kept by product id. Full product images are decoded whole on every call. Images
 * fall back from the product to its group.
 */
package app.database;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;
import android.widget.ImageView;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;

import java.util.ArrayList;

import broadcast.LocalBroadcaster;
import util.FontLoader;

/**
 * The product groups and products offered for the current device, read from storage, with the
 * product icons decoded once and kept by product id.
 */
public class ThumbnailCache {
    private final Context context;
    /**
     * Keyed by product id alone, so one product id gets the same icon whatever group is passed.
     * Nothing is ever evicted.
     */
    private final SparseArray<Bitmap> icons = new SparseArray<>();
    private String units;

    public ThumbnailCache(Context context) {
        this.context = context;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    /**
     * The device's data in storage has changed, so the lists built from it are loaded again.
     */
    public void notifyCacheUpdated() {
        LocalBroadcaster.getInstance(context).send(new Intent("com.cyvetec.greentest.ACTION_CACHE_UPDATED"));
    }

    /**
     * The groups whose flags share a bit with the device's flags, in their order.
     */
    public ArrayList<ItemSummary> getItemSummaries(int flags) {
        ArrayList<ItemSummary> summaries = new ArrayList<>();
        ArrayList<ItemSummary> groups = GreentestApplication.storage.getProductGroups();
        if (groups != null) {
            for (ItemSummary group : groups) {
                // Example: device flags 0b0101 keep a group with 0b0100 and drop one with 0b0010;
                // device flags 0 keep none.
                if ((group.flags & flags) != 0) {
                    summaries.add(group);
                }
            }
        }
        return summaries;
    }

    public ArrayList<IconInfo> getProducts(int category) {
        return GreentestApplication.storage.getProductEntriesForGroup(FontLoader.getLanguageCode(), category);
    }

    public void loadIcon(ImageView view, int groupId, int productId) {
        Bitmap icon = icons.get(productId);
        // A failed decode stores null, which reads back as missing, so it is tried again on the
        // next bind.
        if (icon == null) {
            // The dimensions are cast down to whole pixels.
            icon = decodeBitmap(loadImage(groupId, productId),
                    (int) context.getResources().getDimension(R.dimen.icons_reqwidth),
                    (int) context.getResources().getDimension(R.dimen.icons_reqheight));
            icons.put(productId, icon);
        }
        view.setImageBitmap(icon);
    }

    public void loadProductImage(ImageView view, int groupId, int productId) {
        byte[] image = loadImage(groupId, productId);
        // Not sampled or cached, so each call decodes the whole image.
        view.setImageBitmap(image == null ? null : BitmapFactory.decodeByteArray(image, 0, image.length));
    }

    /** The product's own image, or its group's when it has none. */
    private byte[] loadImage(int groupId, int productId) {
        byte[] image = GreentestApplication.storage.getProductImage(productId);
        return image != null ? image : GreentestApplication.storage.getProductGroupImage(groupId);
    }

    /**
     * Decodes at the largest power-of-two reduction that still covers the requested size; null
     * data gives null.
     */
    public Bitmap decodeBitmap(byte[] data, int reqWidth, int reqHeight) {
        if (data == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels are
        // allocated.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sampleSize = 1;
        // Example: an 800x600 image for 100x100 doubles to 4, since at 8 the height 75 falls below
        // 100, giving 200x150. The last condition stops the sampling from passing the smaller
        // side.
        while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight
                && sampleSize * 2 <= Math.min(options.outWidth, options.outHeight)) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
