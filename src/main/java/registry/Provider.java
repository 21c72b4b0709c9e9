package registry;

/**
 * A capability or workaround that a {@link ProviderRegistry} holds and hands out by its class.
 */
public interface Provider {
}
