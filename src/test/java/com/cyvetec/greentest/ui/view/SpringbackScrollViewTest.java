/*
 * Checks that a SpringbackScrollView created in code scrolls when a finger drags upward over a
 * clickable child that is taller than the view. The view is measured and laid out at 300 by 500
 * around a child 3000 pixels tall. It then receives a down event at y 400 and moves in 20-pixel
 * steps up to y 100.
 */
package com.cyvetec.greentest.ui.view;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SpringbackScrollViewTest {

    @Test
    public void draggingContentTallerThanTheViewScrollsItAlsoFromAClickableRow() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SpringbackScrollView scroll = new SpringbackScrollView(activity, null);
        LinearLayout content = new LinearLayout(activity);
        content.addView(new View(activity), new LinearLayout.LayoutParams(300, 3000));
        // The clickable row is the case under test, because a clickable child may take the touch
        // stream that the scroll view needs in order to detect the drag.
        content.getChildAt(0).setClickable(true);
        scroll.addView(content);
        // Called by hand because no XML inflation happens here.
        scroll.onFinishInflate();
        scroll.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        scroll.layout(0, 0, 300, 500);

        long t = SystemClock.uptimeMillis();
        scroll.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, 400, 0));
        for (int y = 380; y >= 100; y -= 20) {
            // The first argument reads t before t += 10 runs, so every move keeps the down time
            // and carries an event time 10 ms after the previous one.
            scroll.dispatchTouchEvent(MotionEvent.obtain(t, t += 10, MotionEvent.ACTION_MOVE, 150, y, 0));
        }
        assertTrue(scroll.getScrollY() > 0);
    }
}
