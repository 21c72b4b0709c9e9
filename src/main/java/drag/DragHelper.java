package drag;

import android.view.MotionEvent;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.customview.widget.ViewDragHelper;

/**
 * Drags a child view within its parent, through androidx's ViewDragHelper.
 */
public class DragHelper {

    /**
     * Decides which views may be dragged and where they may go.
     */
    public abstract static class Callback extends ViewDragHelper.Callback {
    }

    private final ViewDragHelper helper;

    private DragHelper(ViewDragHelper helper) {
        this.helper = helper;
    }

    public static DragHelper create(@NonNull ViewGroup parent, float sensitivity, @NonNull Callback callback) {
        return new DragHelper(ViewDragHelper.create(parent, sensitivity, callback));
    }

    public void cancel() {
        helper.cancel();
    }

    public boolean shouldInterceptTouchEvent(@NonNull MotionEvent event) {
        return helper.shouldInterceptTouchEvent(event);
    }

    public void processTouchEvent(@NonNull MotionEvent event) {
        helper.processTouchEvent(event);
    }

    public boolean settleCapturedViewAt(int finalLeft, int finalTop) {
        return helper.settleCapturedViewAt(finalLeft, finalTop);
    }

    public boolean continueSettling(boolean deferCallbacks) {
        return helper.continueSettling(deferCallbacks);
    }
}
