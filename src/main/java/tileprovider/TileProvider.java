package tileprovider;

import android.content.Context;
import android.os.Build;

import tilecompute.BorderComputer;
import tilecompute.ZoomComputer;
import tilestorage.ContextTileStorage;
import tilesupport.ConnectivityChecker;
import tilesupport.LegacyTileSaver;
import tilesupport.ModernTileSaver;
import tilesupport.NetworkChecker;
import tilesupport.TileModule;
import tilesupport.TileSaver;

public class TileProvider extends TileProviderBase {
    private final ConnectivityChecker connectivity;
    protected TileSaver cache;

    /**
     * Passes a null saver, so the second constructor picks the saver from the API level.
     */
    public TileProvider(Context context, org.osmdroid.tileprovider.tilesource.a_2 tileSource) {
        this(new ContextTileStorage(context), new NetworkChecker(context), tileSource, context, null);
    }

    public TileProvider(TileStorage tileStorage, ConnectivityChecker connectivityChecker,
                        org.osmdroid.tileprovider.tilesource.a_2 tileSource, Context context, TileSaver tileSaver) {
        super(tileSource, tileStorage);

        connectivity = connectivityChecker;

        // A saver given by the caller always wins. Otherwise the saver is chosen by API level,
        // using the same level-10 cutoff as the files module below.
        if (tileSaver != null) {
            cache = tileSaver;
        } else {
            if (Build.VERSION.SDK_INT < 10) {
                cache = new LegacyTileSaver();
            } else {
                cache = new ModernTileSaver();
            }
        }
        // Modules are appended to providerModules in the order they are built here, and the
        // network module always comes last.
        org.osmdroid.tileprovider.modules.b_2 assetsModule =
                new org.osmdroid.tileprovider.modules.b_2(tileStorage, context.getAssets(), tileSource);
        providerModules.add(assetsModule);
        TileModule filesModule;
        if (Build.VERSION.SDK_INT < 10) {
            filesModule = new org.osmdroid.tileprovider.modules.e_2(tileStorage, tileSource);
        } else {
            filesModule = new org.osmdroid.tileprovider.modules.f_2(tileStorage, tileSource);
        }
        providerModules.add(filesModule);
        org.osmdroid.tileprovider.modules.d_2 dataBaseModule =
                new org.osmdroid.tileprovider.modules.d_2(tileStorage, tileSource);
        providerModules.add(dataBaseModule);
        org.osmdroid.tileprovider.modules.a_2 compositeModule = new org.osmdroid.tileprovider.modules.a_2();
        providerModules.add(compositeModule);
        // compositeModule gets the same three local module instances that were already added to
        // providerModules, not separate ones.
        compositeModule.m(assetsModule);
        compositeModule.m(filesModule);
        compositeModule.m(dataBaseModule);
        org.osmdroid.tileprovider.modules.c_2 networkModule =
                new org.osmdroid.tileprovider.modules.c_2(tileSource, cache, connectivityChecker);
        providerModules.add(networkModule);

        getTileCache().getTileComputers().add(new ZoomComputer(-1));
        getTileCache().getTileComputers().add(new ZoomComputer(1));
        getTileCache().getTileComputers().add(new BorderComputer(1, false));

        // Only the three local modules go into the preload cache. The network module is left out.
        getTileCache().getPreloadCache().addModule(assetsModule);
        getTileCache().getPreloadCache().addModule(filesModule);
        getTileCache().getPreloadCache().addModule(dataBaseModule);

        // The provider is registered with the tile cache last, once every module and computer
        // exists.
        getTileCache().getActiveProviders().add(this);
    }

    @Override
    public void detach() {
        // The saver is closed before the base detach and then cleared, so a second detach skips
        // the close.
        if (cache != null) {
            cache.close();
        }
        cache = null;
        super.detach();
    }

    // true while the network is known to be unavailable or online access is switched off
    @Override
    protected boolean isUnusable() {
        return (connectivity != null && !connectivity.isNetworkAvailable()) || !isOnlineEnabled();
    }
}
