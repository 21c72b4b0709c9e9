/*
 * Hands out tile module providers from a list one at a time, in list order, and carries along the
 * timeout and callback of a single tile request.
 */
package tileprovider;

import java.util.List;

import org.osmdroid.tileprovider.IMapTileProviderCallback;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;

public class ProviderIterator {
    private final IMapTileProviderCallback callback;
    private MapTileModuleProviderBase current;
    private final List<MapTileModuleProviderBase> providers;
    private final long timeout;

    private int index;

    public ProviderIterator(long timeout, List<MapTileModuleProviderBase> providers, IMapTileProviderCallback callback) {
        this.providers = providers;
        this.timeout = timeout;
        this.callback = callback;
    }

    public IMapTileProviderCallback getCallback() {
        return callback;
    }

    public long getTimeout() {
        return timeout;
    }

    public MapTileModuleProviderBase nextProvider() {
        // The index moves forward only when a provider is returned; once exhausted, current
        // becomes null.
        current = isExhausted() ? null : providers.get(index++);
        return current;
    }

    public boolean isExhausted() {
        // A null list counts as exhausted from the start.
        return providers == null || index >= providers.size();
    }
}
