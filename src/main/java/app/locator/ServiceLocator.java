/*
 * Builds one ProviderRegistry from ProviderList when the class initializes, then finds providers
 * by class through it; find may return null.
 */
package app.locator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import registry.Provider;
import registry.ProviderRegistry;

public class ServiceLocator {
    @NonNull
    private static final ProviderRegistry locator =
            new ProviderRegistry(ProviderList.createProviders());

    @Nullable
    public static <T extends Provider> T find(@NonNull Class<T> spec) {
        return locator.get(spec);
    }
}
