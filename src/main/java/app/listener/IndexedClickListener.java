/*
 * Forwards a view click to a shared callback together with the fixed index given at construction,
 * so one callback can serve many items.
 */
package app.listener;

import android.view.View;

public final class IndexedClickListener implements View.OnClickListener {

    public interface ClickCallback{
        void onItemClick(int position, View view);
    }

    final ClickCallback callback;
    final int index;

    public IndexedClickListener(ClickCallback callback, int index) {
        this.callback = callback;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        callback.onItemClick(index, v);
    }
}
