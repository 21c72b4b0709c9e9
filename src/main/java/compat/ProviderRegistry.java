package compat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import provider.Provider;
import provider.Providers;

public class ProviderRegistry {

    /**
     * Built once when the class loads; the set of providers never changes afterwards.
     */
    @NonNull
    private static final Providers registry = new Providers(ProviderFactory.createProviders());

    /**
     * May return null, so callers must check before use.
     */
    @Nullable
    public static <T extends Provider> T get(@NonNull Class<T> clazz) {
        return registry.get(clazz);
    }
}
