/*
 * Started service that uploads local measurements to the server and pulls device reference data
 * into the database, doing all work on a background HandlerThread. onCreate builds the thread,
 * handler and ServerApi. onStartCommand posts a first sync, registers syncReceiver and sets an
 * inexact repeating alarm whose broadcast makes the receiver post later runs. Each run POSTs new
 * measurements, PATCHes changed ones, marks accepted ones as synced, then upserts device numbers,
 * constructions and formulas. syncRunning keeps runs from piling up, and stopping lets shutdown
 * defer stopSelf to the end of a run in progress.
 */
package com.cyvetec.greentest.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.Nullable;

import util.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.server.MeasurementGsonAdapter;
import com.cyvetec.greentest.server.model.DeviceConstruction;
import com.cyvetec.greentest.server.model.DeviceData;
import com.cyvetec.greentest.server.model.DeviceNumber;
import com.cyvetec.greentest.server.model.Function;

import app.database.RecordUpserter;
import app.server.ServerApi;
import app.server.SyncStatus;

import java.util.ArrayList;

public class ServerSyncService extends Service {

    /**
     * Shared by the alarm's PendingIntent and the receiver's filter; the two must match for alarms
     * to trigger syncs.
     */
    private final String syncAction = "com.cyvetec.greentest.SERVER_SYNC_ACTION";
    private Looper looper;
    private SyncHandler handler;

    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    /**
     * Set on the main thread before a run is posted and cleared on the sync thread at its end,
     * hence volatile.
     */
    private volatile boolean syncRunning = false;
    /**
     * Set once by shutdown and never cleared; it blocks new runs and makes a finishing run call
     * stopSelf.
     */
    private volatile boolean stopping = false;

    private ServerApi syncApi;

    private RecordUpserter dbUpdater;

    private final class SyncHandler extends Handler {
        public SyncHandler(Looper looper) {
            super(looper);
        }
        /**
         * Empty: work arrives as posted Runnables, which Handler runs without calling
         * handleMessage.
         */
        @Override
        public void handleMessage(Message msg) {
        }
    }

    BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            // Setting the flag before posting means a second alarm arriving before the run starts
            // is dropped, not queued twice.
            if(!syncRunning && !stopping) {
                syncRunning = true;
                requestSync();
            }
        }
    };

    public class LocalBinder extends Binder {
        public ServerSyncService getService() {
            return ServerSyncService.this;
        }
    }

    private void startHandlerThread() {
        // onCreate already started this thread, so this normally finds it alive and does nothing.
        HandlerThread thread = (HandlerThread) handler.getLooper().getThread();
        if(!thread.isAlive()) {
            Logger.log("Start Sync service!");
            thread.start();
        }
    }

    private void stopSync() {
        Logger.log("Stop Sync service!");
        stopSelf();
    }

    private void syncWithServer() {
        Logger.log("Sync data with server!");
        ArrayList<MeasurementResult> allEntries = GreentestApplication.storage.getUnsyncedMeasurements();
        // The flag must be cleared on this exit too, or the receiver would skip every later alarm.
        if (allEntries == null) {
            Logger.log("Error: getNotSyncedEntries() returns null");
            syncRunning = false;
            if (stopping) stopSync();
            return;
        }
        ArrayList<MeasurementResult> inserts = new ArrayList<>();
        for (MeasurementResult entry : allEntries) {
            if (SyncStatus.isNew(entry.syncStatus)) {
                inserts.add(entry);
            }
        }

        // serializeNulls keeps the explicit null members the adapter writes, such as comment and
        // photo.
        Gson gson = new GsonBuilder()
                .registerTypeAdapter(MeasurementResult.class, new MeasurementGsonAdapter())
                .serializeNulls()
                .create();

        Logger.log("Entries to POST:");
        String insertsJson = gson.toJson(inserts);
        Logger.log("   " + insertsJson);
        // The size check short-circuits, so an empty list sends no request. Statuses are applied
        // only when the server call returns true, so failed entries are sent again on the next
        // run.
        if (inserts.size() > 0 && syncApi.postMeasures(insertsJson)) {
            GreentestApplication.storage.applySyncStatuses(inserts);
        }

        // inserts holds the very objects taken from allEntries, so this leaves only the non-new
        // ones: 5 entries with 2 new mean a POST of 2 and a PATCH of 3.
        allEntries.removeAll(inserts);
        Logger.log("Entries to PATCH:");
        String updatesJson = gson.toJson(allEntries);
        Logger.log("   " + updatesJson);
        if (allEntries.size() > 0 && syncApi.patchMeasures(updatesJson)) {
            GreentestApplication.storage.applySyncStatuses(allEntries);
        }

        dbUpdater = GreentestApplication.storage.getDeviceNumberDao();
        if (dbUpdater == null) {
            Logger.log("Can't get dbUpdater.");
            syncRunning = false;
            if (stopping) stopSync();
            return;
        }

        // Reference data is refreshed even when the POST or PATCH failed.
        updateDatabase();

        // The flag is cleared at the end of every run, the early returns above included. A
        // shutdown that arrived during the run stops the service there.
        syncRunning = false;
        if (stopping) {
            stopSync();
        }
    }

    /**
     * Upserts device numbers, then constructions, then functions. If any function's deviceId had
     * no functions before, the cached product lists are reloaded.
     */
    private void updateDatabase() {
        if (dbUpdater == null) {
            Logger.log("dbUpdater is not ready.");
            return;
        }
        DeviceData newDeviceData = syncApi.fetchLastUpdates();
        if (newDeviceData == null) {
            return;
        }

        for (DeviceNumber deviceNumber : newDeviceData.devNumbers) {
            dbUpdater.upsert(deviceNumber);
        }

        for (DeviceConstruction deviceConstruction : newDeviceData.devFuncs) {
            dbUpdater.upsert(deviceConstruction);
        }

        // Read before any function is upserted, so it lists the device ids that had functions
        // before this run. With old ids [1, 2], incoming formulas for devices 2 and 3 set
        // needApply because 3 is new.
        ArrayList<Integer> oldDeviceIds = GreentestApplication.storage.getDeviceIdsWithFunctions();
        boolean needApply = false;
        for (Function function : newDeviceData.formulas) {
            dbUpdater.upsert(function);
            if (!oldDeviceIds.contains(function.deviceId)) {
                needApply = true;
            }
        }

        if (needApply) {
            GreentestApplication.productCatalog.notifyCacheUpdated();
        }
    }

    public void requestSync() {
        // Runnables posted here run one at a time on the sync thread, in posting order.
        handler.post(new Runnable() {
            @Override
            public void run() {
                syncWithServer();
            }
        });
    }

    public void shutdown() {
        // Repeated calls return at once, so the alarm is cancelled and the receiver unregistered
        // only once.
        if (stopping) {
            return;
        }
        stopping = true;
        Logger.log("-");
        alarmManager.cancel(alarmIntent);
        try {
            unregisterReceiver(syncReceiver);
        } catch (IllegalArgumentException ex) {
            ex.printStackTrace();
        }

        // With a run in progress, the run itself calls stopSync when it sees stopping.
        if (!syncRunning) stopSync();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onCreate() {
        // The thread is started here because getLooper returns null for a thread that has not
        // started, and the handler needs that looper.
        HandlerThread thread =  new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        handler = new SyncHandler(looper);
        syncApi = new ServerApi();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startHandlerThread();
        syncRunning = true;
        requestSync();

        registerReceiver(syncReceiver,  new IntentFilter(syncAction));
        // Android 12 and later require a mutability flag on PendingIntents, hence FLAG_IMMUTABLE
        // there.
        alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(syncAction), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
        alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The first alarm comes about 3000 ms from now, then about every 300000 ms (five minutes).
        // ELAPSED_REALTIME does not wake a sleeping device, and inexact timing lets the system
        // batch alarms.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 3000, 300000, alarmIntent);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        shutdown();
        super.onTaskRemoved(rootIntent);
    }

}
