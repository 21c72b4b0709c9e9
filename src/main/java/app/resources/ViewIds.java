/*
 * Named int constants for view ids, declared in name order, with values that rise along that
 * order. All but one are compile-time constants, which javac copies into the code that reads them.
 * dataBinding is a blank final assigned in the static initializer, so it is read from this class
 * at run time and cannot serve as a switch case label.
 */
package app.resources;

public final class ViewIds {

    /**
     * The accessibility ids come first: one for clickable spans, then custom actions 0 to 31. That
     * makes 33 entries with consecutive values from 0x7f0a0010 to 0x7f0a0030.
     */
    public static final int accessibility_action_clickable_span=0x7f0a0010;
    public static final int accessibility_custom_action_0= 0x7f0a0011;

    public static final int accessibility_custom_action_1= 0x7f0a0012;


    /**
     * Suffixes sort as text, so _10 through _19 follow _1 and take 0x7f0a0013 to 0x7f0a001c, and
     * _2 comes after them at 0x7f0a001d. Look each id up by name; arithmetic on the suffix gives
     * the wrong value.
     */
    public static final int accessibility_custom_action_10 =0x7f0a0013;

    public static final int accessibility_custom_action_11 =0x7f0a0014;

    public static final int accessibility_custom_action_12 =0x7f0a0015;

    public static final int accessibility_custom_action_13 =0x7f0a0016;

    public static final int accessibility_custom_action_14 =0x7f0a0017;

    public static final int accessibility_custom_action_15 =0x7f0a0018;

    public static final int accessibility_custom_action_16 =0x7f0a0019;

    public static final int accessibility_custom_action_17 =0x7f0a001a;

    public static final int accessibility_custom_action_18 =0x7f0a001b;

    public static final int accessibility_custom_action_19 =0x7f0a001c;
    public static final int accessibility_custom_action_2 =0x7f0a001d;

    public static final int accessibility_custom_action_20 =0x7f0a001e;

    public static final int accessibility_custom_action_21 =0x7f0a001f;

    public static final int accessibility_custom_action_22 =0x7f0a0020;

    public static final int accessibility_custom_action_23 =0x7f0a0021;

    public static final int accessibility_custom_action_24 =0x7f0a0022;

    public static final int accessibility_custom_action_25 =0x7f0a0023;

    public static final int accessibility_custom_action_26 =0x7f0a0024;

    public static final int accessibility_custom_action_27 =0x7f0a0025;

    public static final int accessibility_custom_action_28=0x7f0a0026;

    public static final int accessibility_custom_action_29=0x7f0a0027;

    public static final int accessibility_custom_action_3=0x7f0a0028 ;

    public static final int accessibility_custom_action_30=0x7f0a0029;

    public static final int accessibility_custom_action_31= 0x7f0a002a;
    public static final int accessibility_custom_action_4=0x7f0a002b;

    public static final int accessibility_custom_action_5=0x7f0a002c;

    public static final int accessibility_custom_action_6 =0x7f0a002d;

    public static final int accessibility_custom_action_7= 0x7f0a002e;

    public static final int accessibility_custom_action_8=0x7f0a002f;

    public static final int accessibility_custom_action_9=0x7f0a0030;
    /**
     * From here the values skip numbers: the last custom action is 0x7f0a0030 and action_container
     * is 0x7f0a0039, so an id can't be worked out from its neighbour.
     */
    public static final int action_container=0x7f0a0039;

    public static final int action_divider=0x7f0a003b;

    public static final int action_image=0x7f0a003d;

    public static final int action_text=0x7f0a0044;
    public static final int actions=0x7f0a0047;
    public static final int async=0x7f0a0055;
    public static final int blocking=0x7f0a0064;
    public static final int  bottom =0x7f0a0065;

    public static final int  chronometer =0x7f0a0084;


    /**
     * Declared without an initializer and assigned in the static block. Its value, 0x7f0a00a1,
     * still fits the rising order between chronometer at 0x7f0a0084 and dialog_button at
     * 0x7f0a00b3.
     */
    public static final int  dataBinding;

    public static final int  dialog_button =0x7f0a00b3;

    public static final int  end =0x7f0a00cf;


    public static final int forever =0x7f0a00e8;


    public static final int fragment_container_view_tag =0x7f0a00e9;



    public static final int    icon  =0x7f0a0103;


    public static final int    icon_group  =0x7f0a0104;


    public static final int    info  =0x7f0a010c;


    public static final int    italic  =0x7f0a0110;


    public static final int   left  =0x7f0a011b;


    public static final int    line1  =0x7f0a011d;


    public static final int    line3  =0x7f0a011e;


    public static final int    none = 0x7f0a0179;

    public static final int    normal  =0x7f0a017a;


    public static final int    notification_background  =0x7f0a017b;


    public static final int    notification_main_column  =0x7f0a017c;


    public static final int    notification_main_column_container  =0x7f0a017d;


    public static final int    right  =0x7f0a01c4;


    public static final int    right_icon  =0x7f0a01c6;


    public static final int    right_side  =0x7f0a01c7;


    public static final int    start  =0x7f0a0208;


    /**
     * The tag_ constants share a prefix and rise from 0x7f0a021d to 0x7f0a0228 with gaps; for
     * example 0x7f0a0221 to 0x7f0a0223 are skipped between pane_title and screen_reader_focusable.
     */
    public static final int    tag_accessibility_actions  =0x7f0a021d;


    public static final int    tag_accessibility_clickable_spans  =0x7f0a021e;


    public static final int    tag_accessibility_heading  =0x7f0a021f;


    public static final int    tag_accessibility_pane_title  =0x7f0a0220;


    public static final int    tag_screen_reader_focusable  =0x7f0a0224;


    public static final int    tag_transition_group  =0x7f0a0226;


    public static final int    tag_unhandled_key_event_manager  =0x7f0a0227;


    public static final int    tag_unhandled_key_listeners  =0x7f0a0228;


    public static final int    text  =0x7f0a022f;


    public static final int    text2 =0x7f0a0230;


    public static final int    time  =0x7f0a0241;


    public static final int    title  =0x7f0a0243;


    public static final int    top  =0x7f0a024b;


    /**
     * Last by name and highest by value, so name order and value order match throughout the class.
     */
    public static final int    visible_removing_fragment_view_tag  =0x7f0a0269;

    static {
        // This is the only write to dataBinding. A blank static final must be assigned exactly
        // once here, so removing or repeating this line fails to compile.
        dataBinding = 0x7f0a00a1;
    }

}
