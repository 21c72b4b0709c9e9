/*
 * Turns MeasureItem models into list rows. createViewHolder inflates the item_measure_value layout
 * and keeps its title and date views in a holder. bindView then copies the item's text and date
 * into those views each time a row is shown or reused. The type and context given to the
 * constructor go to ViewRenderer, and the context is later used for inflation.
 */
package measure;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.adapter.rendererrecyclerviewadapter.ViewRenderer;

/**
 * Renders the measure rows of the place details panel: the measure's text and its date.
 */
public class ValueRenderer extends ViewRenderer<MeasureItem, ValueRenderer.ViewHolder> {

    public ValueRenderer(int type, Context context) {
        super(type, context);
    }

    @Override
    public void bindView(@NonNull MeasureItem model, @NonNull ViewHolder holder) {
        holder.title.setText(model.getText());
        holder.date.setText(model.getDate());
    }

    @NonNull
    @Override
    public ViewHolder createViewHolder(@NonNull ViewGroup parent) {
        // The false keeps the new row unattached, because the RecyclerView adds it itself; the
        // parent is still passed so that the row gets fitting layout params.
        return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_measure_value, parent, false));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;

        /**
         * Both text views are found once per inflated row, so binding a reused row needs no
         * further view search.
         */
        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            date = itemView.findViewById(R.id.date);
        }
    }
}
