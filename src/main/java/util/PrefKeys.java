/*
 * String constants shared by the code that writes settings and the code that reads them, so both
 * sides use the same keys.
 */
package util;

/**
 * Keys of the settings in Prefs and of the detection arguments, and the names of the fonts that
 * FontLoader.getTypeface loads.
 */
public class PrefKeys {

    public static final String TEMPERATURE_UNITS = "com.cyvetec.greentest.PREFERENCE_TEMPERATURE_UNITS";
    public static final String DEVICE_ADDRESS = "com.cyvetec.greentest.PREFERENCE_DEVICE_ADDRESS";
    public static final String DEVICE_NAME = "com.cyvetec.greentest.PREFERENCE_DEVICE_NAME";
    public static final String VOLUME_ENABLED = "com.cyvetec.greentest.PREFERENCE_VOLUME_ENABLED";

    /** The code of the language chosen in the language settings, or "auto". */
    public static final String languageCode = "languageCode";
    public static final String languageIndex = "languageIndex";
    /** Read where the chosen language is needed; it is the key that languageCode is saved under. */
    public static final String LANGUAGE = languageCode;

    /**
     * These two keys carry a different prefix from the settings keys above; what matters is that
     * the writer and the reader use the same string.
     */
    public static final String PRODUCT_NAME = "com.greentest.greentesteco.DETECTION_NAME";
    public static final String PRODUCT_NORM = "com.greentest.greentesteco.DETECTION_NORM";

    /**
     * getTypeface looks this up as res/font/trebuchet, then as assets/fonts/trebuchet.ttf, and
     * otherwise falls back to the default font.
     */
    public static final String FONT_TREBUCHET = "trebuchet";
    public static final String SCALE_TEXT_FONT = "helvetica_medium";
    public static final String EXP_LIGHT = "exp_light";
}
