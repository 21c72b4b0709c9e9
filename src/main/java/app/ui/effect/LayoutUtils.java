/*
 * Changes a view's top padding and keeps its other three sides.
 */
package app.ui.effect;

import android.view.View;

/**
 * Padding helpers for page layouts.
 */
public class LayoutUtils {

    public static void setTopPadding(View view, int top) {
        // The left, right and bottom values are read back from the view, so only the top changes.
        view.setPadding(view.getPaddingLeft(), top, view.getPaddingRight(), view.getPaddingBottom());
    }
}
