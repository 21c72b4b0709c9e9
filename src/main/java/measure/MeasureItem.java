/*
 * Holds one measure row's product id, text and date as an immutable list model. Its fixed type
 * lets the list pick the renderer that draws it.
 */
package measure;

import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.ItemModel;

/**
 * One measure of a place in the details panel: its product, the text that names it and its date.
 */
public class MeasureItem implements ItemModel {

    /**
     * Returned by getType for every measure row, which keeps these rows apart from SettingItem,
     * whose type is 0.
     */
    public static final int TYPE = 1;

    private final int productId;
    private final String text;
    private final String date;

    public MeasureItem(int productId, String text, String date) {
        this.productId = productId;
        this.text = text;
        this.date = date;
    }

    public String getText() {
        return text;
    }

    public String getDate() {
        return date;
    }

    @Override
    public int getType() {
        return TYPE;
    }
}
