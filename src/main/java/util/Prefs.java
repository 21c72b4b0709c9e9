/*
 * Static front for one private SharedPreferences file holding all the settings, together with the
 * application context that FontLoader reads.
 */
package util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, all in one SharedPreferences file, because keys are written in one package
 * and read in another. init must run before any other call.
 */
public class Prefs {

    private static final String FILE_NAME = "com.cyvetec.greentest.PREFERENCES";

    /**
     * Package-private so that FontLoader.getAppContext can read it.
     */
    static Context context;
    private static SharedPreferences preferences;

    public static void init(Context context) {
        // Keeping the application context holds no activity alive through this static field.
        Prefs.context = context.getApplicationContext();
        preferences = Prefs.context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        // Before init, preferences is null and every getter or setter throws a
        // NullPointerException.
        return preferences.getString(key, defaultValue);
    }

    public static void putString(String key, String value) {
        // apply changes the in-memory values at once and writes the file in the background, so a
        // read right after the put sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean defaultValue) {
        return preferences.getBoolean(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static int getInt(String key, int defaultValue) {
        return preferences.getInt(key, defaultValue);
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static String get(String key, String defaultValue) {
        return getString(key, defaultValue);
    }

    public static void put(String key, String value) {
        putString(key, value);
    }

    public static void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
