/*
 * Binds PageItem rows to the item_wiki_page layout: it inflates a holder that caches the title
 * view, and each bind sets the text and a click handler that passes the item to the listener given
 * at construction.
 */
package app.pages;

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
 * Renders wiki page rows by title. A click hands the page to the listener.
 */
public class PageRenderer extends ViewRenderer<PageItem, PageRenderer.ViewHolder> {

    public interface PageRendererListener {
        void onPageSelected(PageItem item);
    }

    private final PageRendererListener listener;

    public PageRenderer(int type, Context context, PageRendererListener listener) {
        super(type, context);
        this.listener = listener;
    }

    @Override
    public void bindView(@NonNull PageItem model, @NonNull ViewHolder holder) {
        holder.title.setText(model.getTitle());
        // The click listener is set again on every bind, so a recycled row reports the item it
        // shows now, not the one it held before.
        holder.itemView.setOnClickListener(v -> listener.onPageSelected(model));
    }

    @NonNull
    @Override
    public ViewHolder createViewHolder(@NonNull ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent only supplies
        // the layout params.
        return new ViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_wiki_page, parent, false));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            // The title view is looked up once per holder, so binds don't search the view tree.
            title = itemView.findViewById(R.id.title);
        }
    }
}
