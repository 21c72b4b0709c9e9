/*
 * Text view that replaces its typeface with one fetched from FontLoader, whichever constructor
 * builds it.
 */
package com.cyvetec.greentest.ui.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import util.FontLoader;
import util.PrefKeys;

public class AvenirTextView extends AppCompatTextView {

    public AvenirTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyFont(context, attrs);
    }

    public AvenirTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyFont(context, attrs);
    }

    /**
     * Runs after the superclass constructor, so it replaces any typeface that came from the XML
     * attributes.
     */
    private void applyFont(Context context, AttributeSet attrs) {
        setTypeface(FontLoader.getTypeface(PrefKeys.EXP_LIGHT));
    }
}
