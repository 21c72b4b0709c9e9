/*
 * A ScrollView that reports each scroll-position change to one optional listener and lets no drag
 * or fling move the content past its scroll range.
 */
package com.cyvetec.greentest.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class MyAlphaScrollView extends ScrollView {
    private ScrollViewListener scrollViewListener = null;

    public MyAlphaScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldx, int oldy) {
        super.onScrollChanged(x, y, oldx, oldy);
        if (scrollViewListener != null) {
            // Runs after the superclass has updated its scroll state, passing the new and previous
            // offsets in pixels.
            scrollViewListener.onScroll(this, x, y, oldx, oldy);
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX,
                                   int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX,
                                   int maxOverScrollY, boolean isTouchEvent) {

        // Zero maximum overscroll on both axes clamps scrolling to the range, whatever maximums
        // the caller passed in.
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
                scrollRangeY, 0, 0, isTouchEvent);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    public interface ScrollViewListener {
        void onScroll(View view, int x, int y, int oldx, int oldy);
    }
}
