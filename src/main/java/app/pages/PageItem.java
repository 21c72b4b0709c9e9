/*
 * A list item that holds one wiki page title and reports view type 3 to the renderer adapter.
 */
package app.pages;

import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.ItemModel;

/**
 * One wiki page in the list, by its title.
 */
public class PageItem implements ItemModel {

    public static final int TYPE = 3;

    private final String title;

    public PageItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public int getType() {
        return TYPE;
    }
}
