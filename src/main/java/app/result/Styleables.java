package app.result;

import com.cyvetec.greentest.R;

/**
 * Attribute sets of the app's own views, indexed as R.styleable orders them.
 */
public final class Styleables {
    public static final int[] LoadingDotsView = R.styleable.LoadingDotsView;
}
