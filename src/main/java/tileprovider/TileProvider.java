/*
 * Builds an osmdroid tile provider chain for one tile source. The chain runs from assets to a
 * local cache, then archives, then an approximating module over those three, and finally a
 * downloader. Downloaded tiles are saved to cache, which is either passed in or picked by SDK
 * level. The constructor also registers protected-area computers and pre-cache sources with the
 * tile cache. isDowngradedMode tells osmdroid when online loading is not possible.
 */
package tileprovider;

import android.content.Context;
import android.os.Build;

import org.osmdroid.tileprovider.IRegisterReceiver;
import org.osmdroid.tileprovider.MapTileProviderArray;
import org.osmdroid.tileprovider.modules.IFilesystemCache;
import org.osmdroid.tileprovider.modules.INetworkAvailablityCheck;
import org.osmdroid.tileprovider.modules.MapTileApproximater;
import org.osmdroid.tileprovider.modules.MapTileAssetsProvider;
import org.osmdroid.tileprovider.modules.MapTileDownloader;
import org.osmdroid.tileprovider.modules.MapTileFileArchiveProvider;
import org.osmdroid.tileprovider.modules.MapTileFilesystemProvider;
import org.osmdroid.tileprovider.modules.MapTileModuleProviderBase;
import org.osmdroid.tileprovider.modules.MapTileSqlCacheProvider;
import org.osmdroid.tileprovider.modules.NetworkAvailabliltyCheck;
import org.osmdroid.tileprovider.modules.SqlTileWriter;
import org.osmdroid.tileprovider.modules.TileWriter;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver;
import org.osmdroid.util.MapTileAreaBorderComputer;
import org.osmdroid.util.MapTileAreaZoomComputer;

public class TileProvider extends MapTileProviderArray {
    private final INetworkAvailablityCheck connectivity;
    protected IFilesystemCache cache;

    public TileProvider(Context context, ITileSource tileSource) {
        // Passes null for tileSaver, so the constructor below creates the default cache.
        this(new SimpleRegisterReceiver(context), new NetworkAvailabliltyCheck(context), tileSource, context, null);
    }

    public TileProvider(IRegisterReceiver registerReceiver, INetworkAvailablityCheck connectivityChecker,
                        ITileSource tileSource, Context context, IFilesystemCache tileSaver) {
        super(tileSource, registerReceiver);

        connectivity = connectivityChecker;

        // SDK levels below GINGERBREAD_MR1 get the file-based TileWriter and the filesystem
        // module; later levels get the SQL writer and the SQL cache module.
        if (tileSaver != null) {
            cache = tileSaver;
        } else {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                cache = new TileWriter();
            } else {
                cache = new SqlTileWriter();
            }
        }
        // Modules are appended to mTileProviderList in the order they are built here, and the
        // network module always comes last.
        MapTileAssetsProvider assetsModule =
                new MapTileAssetsProvider(registerReceiver, context.getAssets(), tileSource);
        mTileProviderList.add(assetsModule);
        MapTileModuleProviderBase filesModule;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
            filesModule = new MapTileFilesystemProvider(registerReceiver, tileSource);
        } else {
            filesModule = new MapTileSqlCacheProvider(registerReceiver, tileSource);
        }
        mTileProviderList.add(filesModule);
        MapTileFileArchiveProvider dataBaseModule =
                new MapTileFileArchiveProvider(registerReceiver, tileSource);
        mTileProviderList.add(dataBaseModule);
        MapTileApproximater compositeModule = new MapTileApproximater();
        mTileProviderList.add(compositeModule);
        // compositeModule gets the same three local module instances that were already added to
        // mTileProviderList, not separate ones.
        compositeModule.addProvider(assetsModule);
        compositeModule.addProvider(filesModule);
        compositeModule.addProvider(dataBaseModule);
        MapTileDownloader networkModule =
                new MapTileDownloader(tileSource, cache, connectivityChecker);
        mTileProviderList.add(networkModule);

        // Registers three area computers on the cache's protected list: zoom offsets -1 and +1,
        // and a border of 1.
        getTileCache().getProtectedTileComputers().add(new MapTileAreaZoomComputer(-1));
        getTileCache().getProtectedTileComputers().add(new MapTileAreaZoomComputer(1));
        getTileCache().getProtectedTileComputers().add(new MapTileAreaBorderComputer(1));

        // The pre-cache is fed only the three local modules, not the downloader.
        getTileCache().getPreCache().addProvider(assetsModule);
        getTileCache().getPreCache().addProvider(filesModule);
        getTileCache().getPreCache().addProvider(dataBaseModule);

        getTileCache().getProtectedTileContainers().add(this);
    }

    @Override
    public void detach() {
        // The cache is detached and then nulled, so a second detach skips onDetach.
        if (cache != null) {
            cache.onDetach();
        }
        cache = null;
        super.detach();
    }

    // true while the network is known to be unavailable or online access is switched off
    @Override
    protected boolean isDowngradedMode(final long pMapTileIndex) {
        // When connectivity is null, only useDataConnection() decides.
        return (connectivity != null && !connectivity.getNetworkAvailable()) || !useDataConnection();
    }
}
