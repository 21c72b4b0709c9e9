/*
 * Builds a search field above a suggestion list in code and passes their events outward. Each text
 * change goes to the query listener, and setSuggestions refills the list from the product search.
 * A row click reports the matching IconInfo from the current suggestions. Visibility serves as the
 * open flag. close fades the alpha to zero before hiding, and the animating flag blocks a second
 * close in the meantime.
 */
package com.cyvetec.greentest.ui.weight.searchView;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;

import java.util.ArrayList;

import app.database.IconInfo;
import app.ui.list.SuggestAdapter;
import listeners.OnListItemClickListener;

/**
 * Search bar over the toolbar with a list of matching products below it. Hidden until the
 * toolbar's search action shows it; closing fades it out.
 */
public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextChange(String newText);
    }

    private final EditText searchField;
    private final ListView suggestionList;
    /**
     * Never null after setSuggestions. Click positions index into this list, so it is always
     * replaced together with the adapter.
     */
    private ArrayList<IconInfo> suggestions = new ArrayList<>();

    private OnQueryTextListener queryTextListener;
    private OnListItemClickListener itemClickListener;
    /**
     * Length of the close fade in milliseconds.
     */
    private int animationDuration = 400;
    private boolean animating = false;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundResource(R.color.search_view_background);
        searchField = new EditText(context);
        searchField.setHint(R.string.search_hint);
        searchField.setSingleLine(true);
        suggestionList = new ListView(context);
        content.addView(searchField, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        content.addView(suggestionList, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        addView(content, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setVisibility(GONE);

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (queryTextListener != null) {
                    // Fires on every edit, including the clear done by close, where the listener
                    // receives an empty string.
                    queryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        suggestionList.setOnItemClickListener((parent, view, position, id) -> {
            if (itemClickListener != null) {
                // The position matches suggestions because setSuggestions sets the list and the
                // adapter together.
                itemClickListener.onItemClick(position, view, suggestions.get(position));
            }
        });
    }

    public void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        queryTextListener = listener;
    }

    public void setOnItemClickListener(OnListItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * There is no voice input here, so only a request to show it has nothing to do.
     */
    public void setVoiceSearch(boolean voiceSearch) {
    }

    /**
     * Lists the products whose name contains the query; an empty query clears the list.
     */
    public void setSuggestions(String query) {
        suggestions = TextUtils.isEmpty(query) ? null : GreentestApplication.storage.searchProducts(null, query);
        // Both an empty query and a null search result end as an empty list, so the click handler
        // never indexes null.
        if (suggestions == null) {
            suggestions = new ArrayList<>();
        }
        suggestionList.setAdapter(new SuggestAdapter(getContext(), suggestions, query));
    }

    /**
     * The toolbar's search action opens the view by making it visible.
     */
    public boolean isOpen() {
        // The view stays VISIBLE during the fade, so the animating check makes it count as closed
        // as soon as close begins.
        return getVisibility() == VISIBLE && !animating;
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Clears the query and fades the view out over the animation duration, then hides it.
     */
    public void close() {
        // A close on a hidden view, or a second close during the fade, returns here. Only one fade
        // and one end listener run at a time.
        if (!isOpen()) {
            return;
        }
        animating = true;
        searchField.setText(null);
        animate().alpha(0f).setDuration(animationDuration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                setVisibility(GONE);
                // Alpha is reset after hiding, so the view is fully opaque the next time it is
                // made visible.
                setAlpha(1f);
                animating = false;
            }
        });
    }
}
