/*
 * An abstract visibility propagation whose per-view start delay is delegated unchanged to the
 * subclass's calculateDelay.
 */
package app.transition;

import android.view.ViewGroup;

import androidx.transition.Transition;
import androidx.transition.TransitionValues;
import androidx.transition.VisibilityPropagation;

/**
 * A propagation that androidx.transition asks for each view's start delay through
 * {@link #getStartDelay}, which subclasses answer in {@link #calculateDelay}.
 */
public abstract class TransitionPropagation extends VisibilityPropagation {

    @Override
    public long getStartDelay(ViewGroup sceneRoot, Transition transition,
            TransitionValues startValues, TransitionValues endValues) {
        // The arguments pass through unchanged, so calculateDelay sees exactly what the transition
        // framework supplied.
        return calculateDelay(sceneRoot, transition, startValues, endValues);
    }

    public abstract long calculateDelay(ViewGroup sceneRoot, Transition transition,
            TransitionValues startValues, TransitionValues endValues);
}
