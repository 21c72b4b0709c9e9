/*
 * Callback for clicks in plain list views, such as the search suggestions.
 */
package listeners;

import android.view.View;

/**
 * Click on a list row: its position, its view and the item it shows.
 */
public interface OnListItemClickListener {
    void onItemClick(int position, View view, Object item);
}
