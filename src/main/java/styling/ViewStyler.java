/*
 * Walks a view tree depth first and sets the typeface that FontLoader returns for
 * PrefKeys.EXP_LIGHT on every TextView, including subclasses such as Button. Other leaf views are
 * left as they are.
 */
package styling;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import util.FontLoader;
import util.PrefKeys;

/**
 * Gives every text view in an inflated row the app's list typeface.
 */
public class ViewStyler {

    public static void apply(View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(FontLoader.getTypeface(PrefKeys.EXP_LIGHT));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                apply(group.getChildAt(i));
            }
        }
    }
}
