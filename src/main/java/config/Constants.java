/*
 * Holds app-wide fixed values; the class has no instances.
 */
package config;

public final class Constants {
    /** Pixels of the shorter side of a photo saved with a measurement. */
    public static final int PHOTO_SIZE = 600;

    private Constants() {
    }
}
