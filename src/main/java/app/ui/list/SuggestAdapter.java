/*
 * Fills a suggestion dropdown from a fixed list of items, showing each item's image, formatted
 * value and name. The first case-insensitive match of the query in the name is coloured yellow.
 * Rows reuse recycled views through a holder stored in the view tag, and the query is fixed at
 * construction.
 */
package app.ui.list;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import styling.ViewStyler;
import util.FontLoader;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.ui.view.AvenirTextView;

import java.util.ArrayList;

import app.database.IconInfo;

public class SuggestAdapter extends BaseAdapter {
    private ArrayList<IconInfo> items;
    private LayoutInflater inflater;
    private String query;
    /**
     * These three fields are recomputed on every getView call and carry no state between rows.
     */
    private int matchIndex;
    private ForegroundColorSpan highlightSpan;
    private SpannableStringBuilder spannable;

    public SuggestAdapter(Context context, ArrayList<IconInfo> items, String query) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
        this.query = query;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        SuggestHolder holder;
        // A new view is inflated, styled and given a holder only when no recycled view is offered;
        // otherwise the tag's holder is reused.
        if(convertView == null)
        {
            holder = new SuggestHolder();
            convertView = inflater.inflate(R.layout.suggest_item, parent, false);
            ViewStyler.apply(convertView);

            holder.iconView = convertView.findViewById(R.id.dectionImg);
            holder.suggestionText = convertView.findViewById(R.id.suggestion_text);
            holder.parameterText = convertView.findViewById(R.id.paramter_text);
            convertView.setTag(holder);
        }
        else
            holder = (SuggestHolder) convertView.getTag();
        //representativeIcon
        Glide.with(inflater.getContext()).load(items.get(position).getData()).into(holder.iconView);
        //parameter
        holder.parameterText.setText(FontLoader.formatParameter(String.valueOf(items.get(position).getValue())));

        spannable = new SpannableStringBuilder(items.get(position).getName());

        // Both strings are lowercased so the match ignores case; indexOf gives the first
        // occurrence only.
        matchIndex = items.get(position).getName().toLowerCase().indexOf(query.toLowerCase());
        highlightSpan = new ForegroundColorSpan(
                inflater.getContext().getResources()
                        .getColor(R.color.normal_yellow)
        );

        if(matchIndex != -1) {
            // The end argument is matchIndex plus the query length: for the name Apple and the
            // query PL, the match starts at 2 and the span covers 2 to 4, colouring pl.
            spannable.setSpan(
                    highlightSpan,
                    matchIndex,
                    matchIndex += query.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            holder.suggestionText.setText(spannable);
        }
        else
            holder.suggestionText.setText(items.get(position).getName());
        return convertView;
    }

    private class SuggestHolder {
        ImageView iconView;
        AvenirTextView suggestionText, parameterText;
    }
}
