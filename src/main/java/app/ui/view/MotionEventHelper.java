package app.ui.view;

import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

/**
 * Touch event helpers, through androidx.core.
 */
public final class MotionEventHelper {

    private MotionEventHelper() {
    }

    /**
     * The action without its pointer index bits, such as MotionEvent.ACTION_UP.
     */
    @SuppressWarnings("deprecation")
    public static int getAction(MotionEvent event) {
        return MotionEventCompat.getActionMasked(event);
    }
}
