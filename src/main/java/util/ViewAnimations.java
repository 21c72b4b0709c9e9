/*
 * Short alpha animations for views, each started on its own with a 300 ms duration.
 */
package util;

import android.view.View;

public class ViewAnimations {

    private static final long DURATION = 300;

    /** Fades the views to transparent; they keep their place in the layout. */
    public static void fadeOut(View... views) {
        for (View view : views) {
            view.animate().alpha(0f).setDuration(DURATION).start();
        }
    }
}
