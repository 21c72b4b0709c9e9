/*
 * Declares identifier constants only, with no logic; being static final int fields initialised
 * with literals, each value is inlined into any class that uses it at compile time, so changing
 * one means recompiling those users.
 */
package app.attrs;

/**
 * Attribute resource identifiers.
 */
public final class AttributeIds {
    public static final int alpha = 2130968619;
    public static final int nestedScrollViewStyle = 2130969222;

    public static final int font = 2130968973;
    public static final int fontProviderAuthority = 2130968975;
    public static final int fontProviderCerts = 2130968976;
    public static final int fontProviderFetchStrategy = 2130968977;
    public static final int fontProviderFetchTimeout = 2130968978;
    public static final int fontProviderPackage = 2130968979;
    public static final int fontProviderQuery = 2130968980;
    public static final int fontProviderSystemFontFamily = 2130968981;
    public static final int fontStyle = 2130968982;
    public static final int fontVariationSettings = 2130968983;
    public static final int fontWeight = 2130968984;
    public static final int queryPatterns = 2130969278;
    public static final int shortcutMatchRequired = 2130969320;
    public static final int ttcIndex = 2130969503;
}
