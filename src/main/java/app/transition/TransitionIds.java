/*
 * Holds integer resource ids as constants for the transition and notification components. Most are
 * compile-time constants with inline values. The nine blank finals are assigned only in the static
 * block, so they are not constant expressions. Callers read those nine at run time instead of
 * having them inlined.
 */
package app.transition;

/**
 * Resource ids used by the transition and notification components.
 */
public final class TransitionIds {

    public static final int action_container = 2131361849;
    public static final int action_divider = 2131361851;
    public static final int action_image = 2131361853;
    public static final int action_text = 2131361860;
    public static final int actions = 2131361863;
    public static final int async = 2131361877;
    public static final int blocking = 2131361892;
    public static final int chronometer = 2131361924;
    public static final int forever = 2131362024;
    /**
     * Blank final whose value comes from the static block. It therefore cannot be used as a switch
     * case label.
     */
    public static final int ghost_view;
    public static final int ghost_view_holder;
    public static final int icon = 2131362051;
    public static final int icon_group = 2131362052;
    public static final int info = 2131362060;
    public static final int italic = 2131362064;
    public static final int line1 = 2131362077;
    public static final int line3 = 2131362078;
    public static final int normal = 2131362170;
    public static final int notification_background = 2131362171;
    public static final int notification_main_column = 2131362172;
    public static final int notification_main_column_container = 2131362173;
    public static final int parent_matrix;
    public static final int right_icon = 2131362246;
    public static final int right_side = 2131362247;
    public static final int save_non_transition_alpha;
    public static final int save_overlay_view;

    public static final int tag_transition_group = 2131362342;
    public static final int tag_unhandled_key_event_manager = 2131362343;
    public static final int tag_unhandled_key_listeners = 2131362344;
    public static final int text = 2131362351;
    public static final int text2 = 2131362352;
    public static final int time = 2131362369;
    public static final int title = 2131362371;

    /**
     * Also assigned in the static block, like the other transition_* fields except
     * transition_scene_layoutid_cache.
     */
    public static final int transition_current_scene;
    public static final int transition_layout_save;
    public static final int transition_position;
    public static final int transition_scene_layoutid_cache = 2131362388;
    public static final int transition_transform;

    static {
        // Each blank final must be assigned exactly once here, or the class does not compile.
        ghost_view = 2131362028;
        ghost_view_holder = 2131362029;
        parent_matrix = 2131362193;
        save_non_transition_alpha = 2131362255;
        save_overlay_view = 2131362256;
        transition_current_scene = 2131362385;
        transition_layout_save = 2131362386;
        transition_position = 2131362387;
        transition_transform = 2131362389;
    }
}
