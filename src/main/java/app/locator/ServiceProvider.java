/*
 * Marker interface: a Provider subtype that declares no members of its own.
 */
package app.locator;

import registry.Provider;

public interface ServiceProvider extends Provider {
}
