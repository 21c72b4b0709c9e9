/*
 * Integer identifiers for seven fragment transition animation resources, held as compile-time
 * constants so other code can pass them wherever an animation resource id is expected.
 */
package anim;

public final class AnimationResources {

    final public static int fragment_fast_out_extra_slow_in = 2130772004;
    final public static int fragment_close_enter = 2130772000;
    final public static int fragment_close_exit = 2130772001;
    final public static int fragment_fade_enter = 2130772002;
    final public static int fragment_fade_exit = 2130772003;
    final public static int fragment_open_enter = 2130772005;
    final public static int fragment_open_exit = 2130772006;
}
