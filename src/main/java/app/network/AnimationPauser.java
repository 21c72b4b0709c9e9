/*
 * Keeps a weak set of registered animations, a strong list of those held back, and a paused flag
 * that decides whether add and suspendAll start an animation or queue it. resumeAll clears the
 * flag, starts every animation that is not finished, cancelled or running, and empties the queue.
 * cancelAll clears every animation but leaves the flag unchanged.
 */
package app.network;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import animation.Animation;
import util.CollectionUtils;

/**
 * Pauses and resumes animations together.
 *
 * <p>This class holds {@link Animation}s weakly.</p>
 */
public class AnimationPauser {

    /**
     * Weak keys let an animation be garbage-collected without a call to remove; the map's Boolean
     * values exist only for the set wrapper.
     */
    private final Set<Animation> observers =
            Collections.newSetFromMap(new WeakHashMap<Animation, Boolean>());
    /**
     * Holds strong references, so a queued animation stays reachable until resumeAll, cancelAll or
     * remove drops it. The same animation can appear twice, for example after add and then
     * suspendAll while paused.
     */
    private final List<Animation> pausedAnimations = new ArrayList<>();
    private boolean paused;

    public void cancelAll() {
        for (Animation anim : CollectionUtils.snapshot(observers)) {
            anim.clear();
        }

        pausedAnimations.clear();
    }

    public void pauseAll() {
        // The flag is set before the loop, so a later add queues its animation instead of starting
        // it.
        paused = true;
        for (Animation anim : CollectionUtils.snapshot(observers)) {
            if (anim.isRunning()) {
                anim.pause();
                pausedAnimations.add(anim);
            }
        }
    }

    public void remove(Animation animation) {
        observers.remove(animation);
        pausedAnimations.remove(animation);
    }

    public void suspendAll() {
        for (Animation anim : CollectionUtils.snapshot(observers)) {
            // Each live animation is paused. While not paused it is started again at once, and
            // while paused it waits in the queue for resumeAll.
            if (!anim.isFinished() && !anim.isCancelled()) {
                anim.pause();
                if (!paused) {
                    anim.start();
                } else {
                    pausedAnimations.add(anim);
                }
            }
        }
    }

    public void resumeAll() {
        paused = false;

        for (Animation anim: CollectionUtils.snapshot(observers)) {
            // Skipping running animations avoids calling start twice on one that was never paused.
            if (!anim.isFinished() && !anim.isCancelled()
                    && !anim.isRunning()) {
                anim.start();
            }
        }

        pausedAnimations.clear();
    }

    public void add(Animation animation) {
        observers.add(animation);
        // With paused false the animation starts at once; otherwise it is queued without being
        // started.
        if (!paused) {
            animation.start();
        } else {
            pausedAnimations.add(animation);
        }
    }
}
