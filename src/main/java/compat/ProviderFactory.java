/*
 * Builds the provider list handed to the registry; the device scale provider is added only on the
 * listed device, so on other devices the list is empty.
 */
package compat;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import registry.Provider;

public class ProviderFactory {

    @NonNull
    static List<Provider> createProviders() {
        final List<Provider> providers = new ArrayList<>();

        if (DeviceScaleProvider.isQuirkDevice()) {
            providers.add(new DeviceScaleProvider());
        }

        return providers;
    }
}
