package app.transition;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;

/**
 * A {@link TransitionPropagation} that delays each view in proportion to its distance
 * from the transition's epicenter, relative to the diagonal of the scene root. When the
 * transition has no epicenter, the center of the scene root is used.
 *
 * <p>The delay is the transition's duration (300 when unset) divided by the speed
 * factor of 3 and scaled by that distance fraction.</p>
 */
public class DistancePropagation extends TransitionPropagation {
    private float mSpeedFactor = 3;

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
        // With no end values, or a view visible at the start, the start position is used and the
        // delay is negated. Otherwise the end position gives a positive delay.
        if (endValues == null || getViewVisibility(startValues) == View.VISIBLE) {
            directionMultiplier = -1;
        } else {
            values = endValues;
        }
        viewX = getViewX(values);
        viewY = getViewY(values);

        Rect epicenter = transition.getEpicenter();
        int epicenterX, epicenterY;
        if (epicenter != null) {
            epicenterX = epicenter.centerX();
            epicenterY = epicenter.centerY();
        } else {
            int[] loc = new int[2];
            sceneRoot.getLocationOnScreen(loc);
            // Width and height are halved in integer arithmetic, so odd sizes lose half a pixel
            // before translation is added.
            epicenterX = Math.round(loc[0] + (sceneRoot.getWidth() / 2) +
                    sceneRoot.getTranslationX());
            epicenterY = Math.round(loc[1] + (sceneRoot.getHeight() / 2) +
                    sceneRoot.getTranslationY());
        }

        float distance = distance(viewX, viewY, epicenterX, epicenterY);
        // The root diagonal normalises the distance. A 300 by 400 root gives 500, so a view 250
        // away from the epicenter has fraction 0.5.
        float maxDistance = distance(0, 0, sceneRoot.getWidth(), sceneRoot.getHeight());

        float distanceFraction = distance / maxDistance;

        long duration = transition.getDuration();
        // A negative duration means unset, and 300 is used.
        if (duration < 0) {
            duration = 300;
        }
        // With duration 300, multiplier -1 and fraction 0.5, the result is -300 / 3 * 0.5 = -50.
        return Math.round((duration * directionMultiplier / mSpeedFactor * distanceFraction));
    }

    private static float distance(float x1, float y1, float x2, float y2) {
        float x = x2 - x1;
        float y = y2 - y1;
        return (float) Math.sqrt(x * x + y * y);
    }
}
