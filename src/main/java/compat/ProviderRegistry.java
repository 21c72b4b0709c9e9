/*
 * Static front for a single registry built once, at class load, from the factory's providers; get
 * passes each lookup straight to it.
 */
package compat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import registry.Provider;

public class ProviderRegistry {

    @NonNull
    private static final registry.ProviderRegistry registry = new registry.ProviderRegistry(ProviderFactory.createProviders());

    @Nullable
    public static <T extends Provider> T get(@NonNull Class<T> clazz) {
        return registry.get(clazz);
    }
}
