/*
 * Binds TestItem rows to the item_home_test layout, showing the title and icon. It inflates a
 * holder that caches both views, and each bind sets them and installs a click handler that reports
 * the row's position and item to the listener.
 */
package app.testlist;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.ViewRenderer;

/**
 * Renders home list rows: title and icon. A click reports the row's list position and item.
 */
public class TestAdapter extends ViewRenderer<TestItem, TestAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position, TestItem item);
    }

    private final OnItemClickListener listener;

    public TestAdapter(int type, Context context, OnItemClickListener listener) {
        super(type, context);
        this.listener = listener;
    }

    @Override
    public void bindView(@NonNull TestItem model, @NonNull ViewHolder holder) {
        holder.title.setText(model.getTitle());
        holder.icon.setImageDrawable(model.getIcon());
        // A missing icon is made INVISIBLE rather than GONE, so it keeps its space in the row.
        holder.icon.setVisibility(model.getIcon() != null ? View.VISIBLE : View.INVISIBLE);
        // The position is read when the click happens, not at bind time, so a row that has moved
        // reports where it is now. While the row is being removed, this position can be
        // RecyclerView.NO_POSITION.
        holder.itemView.setOnClickListener(v -> listener.onItemClick(holder.getAdapterPosition(), model));
    }

    @NonNull
    @Override
    public ViewHolder createViewHolder(@NonNull ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row itself.
        return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_home_test, parent, false));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView icon;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            icon = itemView.findViewById(R.id.icon);
        }
    }
}
