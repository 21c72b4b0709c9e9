/*
 * A home list row holding a category, flags, a title and an optional icon, reported to the
 * renderer adapter as view type 2. A fixed entry is built with only a title and an icon and can
 * carry a listener for its own click.
 */
package app.testlist;

import android.graphics.drawable.Drawable;

import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.ItemModel;

/**
 * One row of the home list: a test category from the database, or a fixed entry that handles its
 * own click through its listener.
 */
public class TestItem implements ItemModel {

    public static final int TYPE = 2;

    public interface Listener {
        void invoke();
    }

    private final int category;
    private final int flags;
    private final String title;
    private final Drawable icon;
    /**
     * Not final and null until setListener is called, so callers must check it before invoking.
     */
    private Listener listener;

    public TestItem(String title, Drawable icon) {
        // Fixed entries get category 0 and flags 0.
        this(0, 0, title, icon);
    }

    public TestItem(int category, int flags, String title, Drawable icon) {
        this.category = category;
        this.flags = flags;
        this.title = title;
        this.icon = icon;
    }

    @Override
    public int getType() {
        return TYPE;
    }

    public int getCategory() {
        return category;
    }

    public int getFlags() {
        return flags;
    }

    public String getTitle() {
        return title;
    }

    public Drawable getIcon() {
        return icon;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
