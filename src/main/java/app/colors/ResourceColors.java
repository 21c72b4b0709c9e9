/*
 * Resolves a color state list for a resource id. From API 23 it defers to the platform. Below that
 * it checks a per-context cache, then inflates the XML itself, and only then falls back to
 * ContextCompat. The cache weakly maps each context to a sparse array keyed by resource id, and
 * each entry keeps the configuration it was built under, so a lookup under a changed configuration
 * discards it. Cache reads and writes all go through one lock, and the color check reuses a
 * per-thread TypedValue instead of allocating one per call.
 */
package app.colors;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

import java.util.WeakHashMap;

import app.res.ColorStateListInflater;

/**
 * Enables loading {@link ColorStateList}s from resources in a backwards compatible manner.
 */
@SuppressLint("RestrictedAPI")
public final class ResourceColors {

    /**
     * One TypedValue per thread, so isColorResource can reuse it without taking a lock.
     */
    private static final ThreadLocal<TypedValue> typedValues = new ThreadLocal<>();

    /**
     * Weak keys let a context be collected while its lists are still cached. Entries are only
     * added below API 23, so the map starts with zero capacity.
     */
    private static final WeakHashMap<Context, SparseArray<CacheEntry>> colorCache = new WeakHashMap<>(0);
    /**
     * Guards colorCache and the sparse arrays inside it, neither of which is synchronized on its
     * own.
     */
    private static final Object cacheLock = new Object();


    private static void cacheColor(@NonNull Context context, @ColorRes int resId,
                                      @NonNull ColorStateList value) {
        synchronized (cacheLock) {
            SparseArray<CacheEntry> entries = colorCache.get(context);
            if (entries == null) {
                entries = new SparseArray<>();
                colorCache.put(context, entries);
            }
            // Records the configuration current at caching time, so getCachedColor can tell
            // whether it has changed since.
            entries.append(resId, new CacheEntry(value, context.getResources().getConfiguration()));
        }
    }

    @Nullable
    private static ColorStateList getCachedColor(@NonNull Context context,
                                                 @ColorRes int resId) {
        synchronized (cacheLock) {
            final SparseArray<CacheEntry> entries = colorCache.get(context);
            if (entries != null && entries.size() > 0) {
                final CacheEntry entry = entries.get(resId);
                if (entry != null) {
                    // A configuration change, such as a rotation or a night-mode switch, makes the
                    // entry stale. It is removed and null is returned, so the caller inflates and
                    // caches a fresh list.
                    if (entry.configuration.equals(context.getResources().getConfiguration())) {
                        return entry.colors;
                    } else {
                        entries.remove(resId);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Version of {@link Context#getColorStateList(int)} which can resolve the value from all pre-API 23
     * resources.
     */
    public static ColorStateList getColorStateList(@NonNull Context context, @ColorRes int resId) {
        // From API 23 the platform resolves themed color state lists itself, so the cache is
        // bypassed entirely.
        if (Build.VERSION.SDK_INT >= 23) {
            return context.getColorStateList(resId);
        }
        // First check our cache
        final ColorStateList cached = getCachedColor(context, resId);
        if (cached != null) {
            return cached;
        }
        // Try to inflate a color state list unless the resource is a plain color
        ColorStateList colorStateList = inflateColorStateList(context, resId);
        // Only inflated lists are cached. Plain colors and failed inflations go through
        // ContextCompat uncached on every call.
        if (colorStateList != null) {
            cacheColor(context, resId, colorStateList);
            return colorStateList;
        }
        // Otherwise fall back to ContextCompat's getColorStateList().
        return ContextCompat.getColorStateList(context, resId);
    }

    /**
     * Returns the drawable for the given resource id, loaded through AppCompat's drawable loader.
     */
    @Nullable
    public static Drawable getDrawable(@NonNull Context context, @DrawableRes int resId) {
        return ResourceManagerInternal.get().getDrawable(context, resId);
    }

    @NonNull
    private static TypedValue obtainTypedValue() {
        // Created lazily, once per thread.
        TypedValue tv = typedValues.get();
        if (tv == null) {
            tv = new TypedValue();
            typedValues.set(tv);
        }
        return tv;
    }

    @Nullable
    private static ColorStateList inflateColorStateList(Context context, int resId) {
        // A literal color such as #FF0000 has no XML to parse. Returning null sends the caller to
        // ContextCompat, which builds a single-color list.
        if (isColorResource(context, resId)) {
            // The resource is not a color state list
            return null;
        }
        final Resources r = context.getResources();
        // Try-with-resources closes the parser even when inflation throws. Any exception,
        // including a malformed file, is logged and turned into null, which triggers the
        // ContextCompat fallback.
        try (XmlResourceParser parser = r.getXml(resId)) {
            return ColorStateListInflater.createFromXml(r, parser, context.getTheme());
        } catch (Exception e) {
            Log.e("AppCompatResources", "Failed to inflate ColorStateList, leaving it to the framework", e);
            return null;
        }
    }

    private static boolean isColorResource(@NonNull Context context, @ColorRes int resId) {
        final Resources r = context.getResources();
        final TypedValue value = obtainTypedValue();
        // With resolveRefs set to true, references are followed, so an alias that points to a
        // literal color is also treated as a color.
        r.getValue(resId, value, true);
        // The color value types form one contiguous range between these two constants.
        return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
                && value.type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

    /**
     * Pairs an inflated list with the configuration it was created under; both fields are final.
     */
    private static class CacheEntry {
        final ColorStateList colors;
        final Configuration configuration;

        CacheEntry(@NonNull final ColorStateList colors,
                   @NonNull final Configuration configuration) {
            this.colors = colors;
            this.configuration = configuration;
        }
    }
}
