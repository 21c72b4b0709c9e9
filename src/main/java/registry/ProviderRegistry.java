/*
 * Copies the given providers into a private list when it is built, so later changes to the
 * caller's list are not seen. get then scans that list in order for a provider of exactly the
 * requested class.
 */
package registry;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds a fixed list of providers and finds one by its exact class.
 */
public class ProviderRegistry {
    @NonNull
    private final List<Provider> providers;

    public ProviderRegistry(@NonNull List<Provider> providers) {
        this.providers = new ArrayList<>(providers);
    }

    /**
     * The provider whose class is providerClass, or null when none is held.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends Provider> T get(@NonNull Class<T> providerClass) {
        for (Provider provider : providers) {
            // This compares exact classes: a subclass of providerClass does not match, and the
            // first of several providers of the same class wins.
            if (provider.getClass() == providerClass) {
                return (T) provider;
            }
        }
        return null;
    }
}
