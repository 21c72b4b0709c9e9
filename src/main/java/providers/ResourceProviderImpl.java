/*
 * Turns names into ids at call time through Resources.getIdentifier in the app's own package, then
 * loads the string or drawable for that id.
 */
package providers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

/**
 * Reads the string and the drawable of the given name from the app's resources.
 */
public class ResourceProviderImpl implements ResourceProvider {

    private final Context context;

    public ResourceProviderImpl(Context context) {
        this.context = context;
    }

    @Override
    public String getLabel(String name) {
        // When no string has that name, getIdentifier returns 0 and getString throws
        // Resources.NotFoundException.
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    @Override
    public Drawable getIcon(String name) {
        return ContextCompat.getDrawable(context, context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
    }
}
