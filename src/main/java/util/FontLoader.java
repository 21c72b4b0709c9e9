/*
 * Gives static access to app-wide resources, so every method here needs Prefs.init to have run
 * first. Typefaces are cached per key in a map. The language flows from the saved preference
 * through getChosenLocale into both apply and getLanguageCode. The formula methods all share
 * evaluate, which turns any failure into -1.
 */
package util;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.cyvetec.greentest.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import expression.ExpressionEvaluator;

/**
 * Static helper over the application context (the one given to Prefs.init): resources, the chosen
 * language, typefaces and the formatting and formula evaluation of measured values.
 */
public class FontLoader {

    private static final Map<String, Typeface> typefaces = new HashMap<>();
    private static String units;

    public static void setUnits(String units) {
        FontLoader.units = units;
    }

    public static Context getAppContext() {
        return Prefs.context;
    }

    public static String getString(int resId) {
        return getAppContext().getString(resId);
    }

    public static String[] getStringArray(int resId) {
        return getAppContext().getResources().getStringArray(resId);
    }

    public static int getColor(int resId) {
        return ContextCompat.getColor(getAppContext(), resId);
    }

    public static ColorStateList getColorStateList(int resId) {
        return ContextCompat.getColorStateList(getAppContext(), resId);
    }

    /** The string with the styling its resource holds. */
    public static CharSequence styledText(int resId) {
        return getAppContext().getText(resId);
    }

    public static int dpToPx(int dp) {
        // Rounds to the nearest pixel: 10 dp at density 0.75 is 7.5 and gives 8, and at density 2
        // it gives 20.
        return Math.round(dp * getAppContext().getResources().getDisplayMetrics().density);
    }

    /**
     * The font named by key, from res/font, else from assets/fonts/key.ttf, else the default one.
     */
    public static Typeface getTypeface(String key) {
        Typeface typeface = typefaces.get(key);
        if (typeface == null) {
            Context context = getAppContext();
            // getIdentifier returns 0 when res/font has no such name, which sends the lookup on to
            // the assets.
            int id = context.getResources().getIdentifier(key, "font", context.getPackageName());
            try {
                typeface = id != 0 ? ResourcesCompat.getFont(context, id)
                        : Typeface.createFromAsset(context.getAssets(), "fonts/" + key + ".ttf");
            } catch (RuntimeException e) {
                Logger.error("Font not found: " + key);
            }
            if (typeface == null) {
                typeface = Typeface.DEFAULT;
            }
            // The result is cached even when it is the default font, so a missing font is searched
            // for and logged only once per key.
            typefaces.put(key, typeface);
        }
        return typeface;
    }

    /** Puts the language chosen in the settings into the activity's and the app's resources. */
    public static void apply(Activity activity) {
        Locale locale = getChosenLocale();
        Locale.setDefault(locale);
        updateLocale(activity.getResources(), locale);
        // The app context's resources are updated as well, because getString and the other helpers
        // here read through them rather than through the activity.
        updateLocale(getAppContext().getResources(), locale);
    }

    private static void updateLocale(Resources resources, Locale locale) {
        // Changes a copy of the configuration and hands it to updateConfiguration, leaving the
        // live object untouched.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private static Locale getChosenLocale() {
        String key = getLanguageKey();
        if ("auto".equals(key)) {
            return Locale.getDefault();
        }
        // A region may follow after _ or -, so "pt_BR" and "pt-BR" both give Locale("pt", "BR"),
        // while "ru" gives Locale("ru"). The value "auto" keeps the current default.
        String[] parts = key.split("[_-]");
        return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(key);
    }

    /** The language for database lookups: the code of the strings table, such as "en". */
    public static String getLocale() {
        return getLanguageCode();
    }

    /** The saved language choice, which names its string resource: "auto" or a language code. */
    public static String getLanguageKey() {
        return Prefs.getString(PrefKeys.languageCode, "auto");
    }

    /** The bare language of the chosen (or, for auto, the device's) locale, such as "en". */
    public static String getLanguageCode() {
        return getChosenLocale().getLanguage();
    }

    public static String formatParameter(String value) {
        return getAppContext().getString(R.string.parameter_format, value);
    }

    public static String formatNorm(String norm) {
        return getAppContext().getString(R.string.norm_format, norm);
    }

    public static String formatRawValue(long rawValue, String deviceName) {
        // Example: device "Mini" with raw value 200 gives "Mini: 200".
        return deviceName + ": " + rawValue;
    }

    /** The formula's value for x = rawValue, or -1 when it can't be computed. */
    public static long applyFormula(long rawValue, String formula) {
        return evaluate(formula, rawValue);
    }

    public static int convertValue(long value, String formula) {
        return (int) evaluate(formula, value);
    }

    public static long computeResultValue(long rawValue, String formula) {
        return evaluate(formula, rawValue);
    }

    private static long evaluate(String formula, long x) {
        // An input of -1 comes back as -1, and so does a null formula, without any evaluation.
        if (x == -1 || formula == null) {
            return -1;
        }
        try {
            double value = new ExpressionEvaluator(formula).variable("x").build()
                    .setVariable("x", x).evaluate();
            // NaN and infinite results become -1, and other results are floored, so 3.7 gives 3
            // and -2.5 gives -3.
            return Double.isNaN(value) || Double.isInfinite(value) ? -1 : (long) Math.floor(value);
        } catch (RuntimeException e) {
            // Any RuntimeException from building or evaluating the expression is logged with the
            // formula and x, and yields -1.
            Logger.error("Can't evaluate formula " + formula + " for x = " + x);
            return -1;
        }
    }
}
