/*
 * Holds integer ids for attribute resources as public constants, one per attribute name, for code
 * that needs those ids.
 */
package app.resids;

public final class AttrIds {
    public static final int alpha = 2130968619;
    /**
     * It is left blank here and assigned in the static block, so unlike the other fields it is not
     * a compile-time constant. Code that reads it loads the field at run time instead of having
     * the value 2130968812 inlined.
     */
    public static final int coordinatorLayoutStyle;
    public static final int font = 2130968973;
    public static final int fontProviderAuthority = 2130968975;
    public static final int fontProviderCerts = 2130968976;
    public static final int fontProviderFetchStrategy = 2130968977;
    public static final int fontProviderFetchTimeout = 2130968978;
    public static final int fontProviderPackage = 2130968979;
    public static final int fontProviderQuery = 2130968980;
    public static final int fontStyle = 2130968982;
    public static final int fontVariationSettings = 2130968983;
    public static final int fontWeight = 2130968984;
    public static final int keylines = 2130969058;
    public static final int layout_anchor = 2130969068;
    public static final int layout_anchorGravity = 2130969069;
    public static final int layout_behavior = 2130969072;
    public static final int layout_dodgeInsetEdges = 2130969117;
    public static final int layout_insetEdge = 2130969126;
    public static final int layout_keyline = 2130969127;
    public static final int statusBarBackground = 2130969361;
    public static final int ttcIndex = 2130969503;

    static {
        coordinatorLayoutStyle = 2130968812;
    }
}
