package com.cyvetec.greentest.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.cyvetec.greentest.R;

/**
 * Custom layout for the map page. Handles drag events for revealing the
 * place details sheet.
 */
public class MapRootLayout extends ConstraintLayout {

    /**
     * Set in onSizeChanged. For a height of 1800, minTop is 600 (fully expanded) and maxTop is
     * 1800.
     */
    private int minTop;
    private int maxTop;
    private View placeNameView;
    private ViewDragHelper dragHelper;
    private int dragState;
    private boolean expanded;
    private int currentTop;

    private final double SNAP_VELOCITY_THRESHOLD = 800;

    /**
     * Callback class to handle positioning and state changes
     * of the PlaceDetails view after dragging.
     */
    public class DragCallback extends ViewDragHelper.Callback {

        @Override
        public int clampViewPositionVertical(View view, int top, int dy) {
            // Keeps the sheet between minTop and maxTop.
            return Math.min(Math.max(top, minTop), maxTop);
        }

        @Override
        public void onViewPositionChanged(View view, int left, int top,
                                          int dx, int dy) {
            currentTop = top;
        }

        @Override
        public void onViewDragStateChanged(int state) {
            // Repeated states are ignored, so each transition is handled once.
            if (state == dragState) {
                return;
            }

            if ((dragState == ViewDragHelper.STATE_DRAGGING
                    || dragState == ViewDragHelper.STATE_SETTLING)
                    && state == ViewDragHelper.STATE_IDLE) {
                // Only an exact edge counts. Coming to rest anywhere else leaves expanded
                // unchanged.
                if (currentTop == maxTop) {
                    expanded = false;
                    onFullyOpened();
                } else if (currentTop == minTop) {
                    expanded = true;
                }
            }

            if (state == ViewDragHelper.STATE_DRAGGING) {
                onDragStarted();
            }
            dragState = state;
        }

        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            // A release exactly at an edge only updates expanded and starts no settle.
            if (currentTop == maxTop) {
                expanded = false;
                return;
            } else if (currentTop == minTop) {
                expanded = true;
                return;
            }
            boolean toTop;
            // An upward fling (negative velocity) opens the sheet, a downward one closes it.
            if (yvel < -SNAP_VELOCITY_THRESHOLD) {
                toTop = true;
            } else if (yvel > SNAP_VELOCITY_THRESHOLD) {
                toTop = false;
            } else {
                // Snap to top or bottom based on current position
                if (currentTop < ((maxTop + minTop) / 2)) {
                    toTop = true;
                } else {
                    toTop = false;
                }
            }

            int finalTop = toTop ? minTop : maxTop;
            // A true result means frames are still needed, and computeScroll() continues the
            // animation.
            if (dragHelper.settleCapturedViewAt(0,
                    finalTop)) {
                ViewCompat.postInvalidateOnAnimation(MapRootLayout.this);
            }
        }

        @Override
        public boolean tryCaptureView(View child, int pointerId) {
            // Only the place_details view can be dragged.
            return child.getId() == R.id.place_details;
        }

    }

    public MapRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapRootLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Continues an ongoing settle animation.
     */
    @Override
    public void computeScroll() {
        // Keeps posting frames until the settle ends.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    /**
     * Sets up the drag helper once the layout has been inflated.
     */
    @Override
    protected void onFinishInflate() {
        // The place_name view must be in the inflated layout; isTouchOnPlaceName reads it on every
        // touch.
        placeNameView = findViewById(R.id.place_name);
        dragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
        expanded = false;
        super.onFinishInflate();
    }

    /**
     * Checks for an intercept touch event to begin a drag action.
     *
     * @param event The motion event.
     * @return Whether a drag event has started.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A drag can start only from the vertical band of the place name.
        return isTouchOnPlaceName(event) && dragHelper.shouldInterceptTouchEvent(event);
    }

    /**
     * Save the maximum and minimum top sides of the PlaceDetails
     * view so they can be used in the callback.
     *
     * @param w The new width.
     * @param h The new height.
     * @param oldw The old width.
     * @param oldh The old height.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        minTop = h / 3;
        maxTop = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    /**
     * Intercepts events to prevent a drag event starting from
     * any other part of the screen.
     *
     * @param event The motion event.
     * @return true if the event was passed to the drag helper,
     *         otherwise the default handling's result.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Once a drag is in progress, events outside the band still go to the helper, so the drag
        // is not lost.
        if (isTouchOnPlaceName(event) || isDragging()) {
            dragHelper.processTouchEvent(event);
            return true;
        } else {
            return super.onTouchEvent(event);
        }
    }

    public boolean isDragging() {
        return dragState == ViewDragHelper.STATE_DRAGGING
                || dragState == ViewDragHelper.STATE_SETTLING;
    }

    private boolean isTouchOnPlaceName(MotionEvent event) {
        int[] location = new int[2];
        placeNameView.getLocationOnScreen(location);
        int bottom = location[1] + placeNameView.getMeasuredHeight();
        int top = location[1];

        int rawY = (int) event.getRawY();

        // Both sides use screen coordinates. The edge rows are excluded, and horizontal position
        // is ignored.
        return rawY > top
                && rawY < bottom;
    }

    private void onDragStarted() {

    }

    private void onFullyOpened() {

    }
}
