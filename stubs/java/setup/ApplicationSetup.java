package setup;

import android.content.Context;

/**
 * Stand-in for the push-notification SDK that the app sets up at start and releases at exit.
 * The SDK is not served, so this only keeps its state: no messages are ever pushed.
 */
public class ApplicationSetup {

    private static boolean debug;
    private static Context context;

    public static void setDebug(boolean enabled) {
        debug = enabled;
    }

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static void release(Context ctx) {
        context = null;
    }
}
