package app.transition;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.transition.Transition;
import androidx.transition.TransitionValues;

/**
 * A {@link TransitionPropagation} that delays each view by its distance from the
 * scene root's edge opposite the gravity side plus its distance from the epicenter
 * along the perpendicular axis, relative to the scene root's span along the gravity axis.
 *
 * <p>The delay is the transition's duration (300 when unset) divided by the speed
 * factor of 3 and scaled by that distance fraction.</p>
 */
public class GravityPropagation extends TransitionPropagation {
    private float mSpeedFactor = 3;
    private int mGravity = Gravity.BOTTOM;

    private int calculateGravityDistance(View view, int x, int y, int epicenterX, int epicenterY,
            int left, int top, int right, int bottom) {
        int gravity = mGravity;
        // START and END resolve against the layout direction of the view passed in, so RTL mirrors
        // them.
        if (gravity == Gravity.START) {
            gravity = ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL
                    ? Gravity.RIGHT : Gravity.LEFT;
        } else if (gravity == Gravity.END) {
            gravity = ViewCompat.getLayoutDirection(view) == View.LAYOUT_DIRECTION_RTL
                    ? Gravity.LEFT : Gravity.RIGHT;
        }

        int distance, initialDistance;
        // Distance runs from the root edge opposite the gravity side, plus the offset from the
        // epicenter along the other axis.
        switch (gravity) {
            case Gravity.LEFT:
                distance = right - x;
                initialDistance = Math.abs((epicenterY - y));
                break;
            case Gravity.TOP:
                distance = bottom - y;
                initialDistance = Math.abs((epicenterX - x));
                break;
            case Gravity.RIGHT:
                distance = x - left;
                initialDistance = Math.abs((epicenterY - y));
                break;
            // With top 0 and view y 600, and epicenter x 200 against view x 350, the result is 600
            // + 150 = 750.
            case Gravity.BOTTOM:
                distance = y - top;
                initialDistance = Math.abs((epicenterX - x));
                break;
            // Any other value, including combined gravity flags, gives 0 and so no delay.
            default:
                distance = 0;
                initialDistance = 0;
                break;
        }

        return distance + initialDistance;
    }

    private int getGravitySpan(ViewGroup sceneRoot) {
        // This reads the unresolved mGravity. START and END are horizontal in either direction, so
        // they need no resolving here.
        switch (mGravity) {
            case Gravity.LEFT:
            case Gravity.RIGHT:
            case Gravity.START:
            case Gravity.END:
                return sceneRoot.getWidth();
            case Gravity.TOP:
            case Gravity.BOTTOM:
            // Unrecognised gravity falls back to the height.
            default:
                return sceneRoot.getHeight();
        }
    }

    /**
     * Sets the gravity that selects the propagation axis, such as
     * {@link Gravity#LEFT}, {@link Gravity#TOP}, {@link Gravity#RIGHT},
     * {@link Gravity#BOTTOM}, {@link Gravity#START} or {@link Gravity#END}.
     */
    public void setGravity(int gravity) {
        mGravity = gravity;
    }

    /**
     * @param sceneRoot The root of the transition hierarchy.
     * @param transition The transition to which this TransitionPropagation is
     *                   registered.
     * @param startValues The values for a specific target in the start scene.
     * @param endValues The values for the target in the end scene.
     */
    @Override
    public long calculateDelay(ViewGroup sceneRoot, Transition transition,
            TransitionValues startValues, TransitionValues endValues) {
        if (startValues == null && endValues == null) {
            return 0;
        }

        int directionMultiplier = 1;
        TransitionValues values = startValues;
        int viewX, viewY;
        // With no end values, or a view visible at the start, the start position is used with a
        // negative delay. Otherwise the end position is used.
        if (endValues == null || getViewVisibility(startValues) == View.VISIBLE) {
            directionMultiplier = -1;
        } else {
            values = endValues;
        }
        viewX = getViewX(values);
        viewY = getViewY(values);

        Rect epicenter = transition.getEpicenter();

        int[] loc = new int[2];
        sceneRoot.getLocationOnScreen(loc);
        // These are the root bounds in screen coordinates, with the translation rounded in.
        int left = loc[0] + Math.round(sceneRoot.getTranslationX());
        int top = loc[1] + Math.round(sceneRoot.getTranslationY());
        int right = left + sceneRoot.getWidth();
        int bottom = top + sceneRoot.getHeight();

        int epicenterX, epicenterY;
        if (epicenter != null) {
            epicenterX = epicenter.centerX();
            epicenterY = epicenter.centerY();
        } else {
            // With no epicenter, the root's center is used.
            epicenterX = (left + right) / 2;
            epicenterY = (top + bottom) / 2;
        }

        int distance = calculateGravityDistance(sceneRoot, viewX, viewY, epicenterX, epicenterY,
                left, top, right, bottom);

        float gravitySpan = getGravitySpan(sceneRoot);
        // This is float division, so a distance of 750 over a 1000 span gives 0.75.
        float distanceFraction = distance / gravitySpan;
        long duration = transition.getDuration();
        if (duration < 0) {
            duration = 300;
        }
        // With duration 300, multiplier 1 and fraction 0.75, the result is 300 / 3 * 0.75 = 75.
        return Math.round((duration * directionMultiplier / mSpeedFactor * distanceFraction));
    }
}
