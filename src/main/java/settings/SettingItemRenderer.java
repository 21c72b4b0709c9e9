/*
 * Binds SettingItem models to rows from the item_setting layout. createViewHolder inflates the row
 * and finds its title, value and switch. bindView sets every field of the item, so a reused row
 * carries nothing over from its last item. Clicks go to the ItemClickListener given at
 * construction, together with the adapter position read at bind time.
 */
package settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.ViewRenderer;

import app.listener.IndexedClickListener;

/**
 * Draws a SettingItem: title, value line and switch. A click on an enabled row reports the row's
 * position; the switch only shows the state that the presenter sets.
 */
public class SettingItemRenderer extends ViewRenderer<SettingItem, SettingItemRenderer.Holder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Gets the adapter position of each clicked enabled row.
     */
    private final ItemClickListener listener;

    public SettingItemRenderer(int type, Context context, ItemClickListener listener) {
        super(type, context);
        this.listener = listener;
    }

    @Override
    public void bindView(@NonNull SettingItem item, @NonNull Holder holder) {
        View row = holder.itemView;
        // A hidden row keeps its position, so the click positions stay fixed, but takes no space.
        row.setVisibility(item.isHidden() ? View.GONE : View.VISIBLE);
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                item.isHidden() ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT));
        holder.title.setText(item.getTitle());
        holder.value.setText(item.getValue());
        // Only null hides the line; an empty string leaves it visible.
        holder.value.setVisibility(item.getValue() == null ? View.GONE : View.VISIBLE);
        holder.toggle.setVisibility(item.isSwitchVisible() ? View.VISIBLE : View.GONE);
        // The checked state is set even while the switch is hidden, so a recycled holder never
        // shows another item's state.
        holder.toggle.setChecked(item.isChecked());
        holder.toggle.setEnabled(item.isEnabled());
        // Both the row and the switch take the item's enabled state, and the click listener below
        // follows it too.
        row.setEnabled(item.isEnabled());
        // Null removes a listener left over from the row's previous item, so a disabled row
        // reports no clicks.
        row.setOnClickListener(item.isEnabled()
                ? new IndexedClickListener((position, v) -> listener.onItemClick(position), holder.getAdapterPosition())
                : null);
    }

    @NonNull
    @Override
    public Holder createViewHolder(@NonNull ViewGroup parent) {
        return new Holder(LayoutInflater.from(getContext()).inflate(R.layout.item_setting, parent, false));
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView value;
        final SwitchCompat toggle;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.setting_title);
            value = view.findViewById(R.id.setting_value);
            toggle = view.findViewById(R.id.setting_switch);
        }
    }
}
