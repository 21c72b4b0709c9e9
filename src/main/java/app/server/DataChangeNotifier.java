/*
 * Keeps one process-wide handle on ServerSyncService. start both starts and binds the service, the
 * connection callback stores the bound instance, and notifyDataChanged asks it for a sync only
 * while that instance is present. stop shuts the service down and unbinds, but only once the
 * binding has delivered the service.
 */
package app.server;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.service.ServerSyncService;

/**
 * Starts and binds ServerSyncService, and asks it for a sync whenever local data changes. Changes
 * made while it is not bound are picked up by the sync that its start runs.
 */
public class DataChangeNotifier {

    private static DataChangeNotifier instance;
    /**
     * Volatile because the connection callback writes it on the main thread while notify and stop
     * may read it from other threads.
     */
    private volatile ServerSyncService service;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A binder of another type leaves service null, so notifications are ignored.
            if (binder instanceof ServerSyncService.LocalBinder) {
                service = ((ServerSyncService.LocalBinder) binder).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * Created on first use. The lock makes concurrent first calls share one instance.
     */
    public static synchronized DataChangeNotifier getInstance() {
        if (instance == null) {
            instance = new DataChangeNotifier();
        }
        return instance;
    }

    public void start() {
        Context context = GreentestApplication.getInstance();
        Intent intent = new Intent(context, ServerSyncService.class);
        // A started service outlives its binding: with bindService alone, it would end at the last
        // unbind.
        context.startService(intent);
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        // Until the connection has delivered the service, stop does nothing, so a stop right after
        // start leaves the service started and bound.
        if (service != null) {
            service.shutdown();
            GreentestApplication.getInstance().unbindService(connection);
            service = null;
        }
    }

    public void notifyDataChanged() {
        if (service != null) {
            service.requestSync();
        }
    }
}
