package logging;

import android.content.Context;

/**
 * App-wide holder that GreentestApplication creates at start as appComponent, for the product
 * components screen.
 */
public class ActivityLogger {

    private final Context context;

    public ActivityLogger(Context context) {
        this.context = context.getApplicationContext();
    }
}
