/*
 * Callback for row clicks in a RecyclerView; the holder gives access to the row's views.
 */
package listener;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Told which row of a list adapter was clicked, with the clicked view and the row's holder.
 */
public interface OnItemClickListener {

    void onItemClick(int position, View view, RecyclerView.ViewHolder holder);
}
