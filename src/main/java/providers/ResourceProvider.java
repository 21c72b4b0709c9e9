/*
 * Looks up a display label and an icon by resource name rather than by resource id.
 */
package providers;

import android.graphics.drawable.Drawable;

/**
 * Labels and icons looked up by resource name.
 */
public interface ResourceProvider {
    String getLabel(String name);

    Drawable getIcon(String name);
}
