/*
 * Reads the stopped bit from an app's ApplicationInfo flags through the PackageManager. The lookup
 * failure for an absent package is caught and returned as a plain false.
 */
package packages;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

/**
 * Package queries for ConnectionTracker.
 */
public final class PackageUtils {

    private PackageUtils() {
    }

    /**
     * True when the package is installed and in the stopped state; false when it is not installed.
     */
    public static boolean isPackageStopped(Context context, String packageName) {
        try {
            // Flags 0 asks for no extra metadata, since only the base flags field is read.
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_STOPPED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
