/*
 * Builds the provider list for ServiceLocator, adding DeviceProvider and then FeatureFlags only
 * when each one's static check passes, so the list may be empty.
 */
package app.locator;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import registry.Provider;

public class ProviderList {
    @NonNull
    static List<Provider> createProviders() {
        List<Provider> providerList = new ArrayList<>();

        if (DeviceProvider.isAvailable()) {
            providerList.add(new DeviceProvider());
        }

        if (FeatureFlags.isEnabled()) {
            providerList.add(new FeatureFlags());
        }

        return providerList;
    }
}
