/*
 * Finds the attached mod whose vendor and product ids are on a fixed list, and tells registered
 * Handlers when that result is set. Binding the manager service, losing it, and the
 * enumeration-done and detach broadcasts each lead to refreshDevice, which runs findDevice on a
 * new thread. findDevice stores the first match or null through setModDevice, which posts message
 * 1 to every listener. A service connect posts message 10 before the lookup starts. release undoes
 * both the bind and the receiver registration.
 */
package app.norrevel;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;

import com.motorola.mod.ModDevice;
import com.motorola.mod.IModManager;
import com.motorola.mod.ModManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ModConnection {
    protected Context context;
    protected ModDevice modDevice;
    private ServiceConnection connection = new ModServiceConnection();
    // device keys ("vendor&product" of a ModDevice) accepted as the target mod
    private List<String> knownModIds = Arrays.asList("66&1", "1198679397&257");
    protected ModManager modSession;
    /**
     * Copy-on-write lets worker threads iterate the listeners while addListener adds one, without
     * a ConcurrentModificationException.
     */
    List<Handler> listeners = new CopyOnWriteArrayList<>();

    public interface MessageCallback {
        boolean accept(byte[] data);
        void onReady();
    }

    class ModServiceConnection implements ServiceConnection {

        ModServiceConnection() {
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            IModManager modService = IModManager.Stub.asInterface(iBinder);
            ModConnection.this.modSession = new ModManager(ModConnection.this.context, modService);
            // Listeners see 10 before any device result, and the lookup's message 1 follows later
            // from the worker thread.
            ModConnection.this.dispatchEmptyMessage(10);
            ModConnection.this.refreshDevice(true);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            ModConnection.this.modSession = null;
            ModConnection.this.modDevice = null;
            ModConnection.this.refreshDevice(false);
        }
    }

    private class ModEventReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.motorola.mod.action.MOD_ENUMERATION_DONE".equals(action)) {
                // With no scheduler given at registration, onReceive runs on the main thread, so
                // this Handler posts to the main looper after 1000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ModConnection.this.refreshDevice(true);
                    }
                }, 1000L);
            } else if ("com.motorola.mod.action.MOD_DETACH".equals(action)) {
                ModConnection.this.refreshDevice(false);
            }
        }
    }

    protected BroadcastReceiver receiver;
    
    public ModConnection(Context context) {
        this.context = context;
        Intent intent = new Intent("com.motorola.mod.action.BIND_MANAGER");
        intent.setComponent(ModManager.MOD_SERVICE);
        context.bindService(intent, this.connection, Context.BIND_AUTO_CREATE);
        this.receiver = new ModEventReceiver();
        IntentFilter intentFilter = new IntentFilter("com.motorola.mod.action.MOD_ENUMERATION_DONE");
        intentFilter.addAction("com.motorola.mod.action.MOD_DETACH");
        // Only senders holding this permission reach the receiver, and the null scheduler makes
        // onReceive run on the main thread.
        context.registerReceiver(this.receiver, intentFilter, "com.motorola.mod.permission.MOD_INTERNAL", null);
    }

    private boolean isTargetDevice(ModDevice moddevice) {
        // Must match the "vendor&product" form of the entries in knownModIds.
        String key = moddevice.getVendorId() + "&" + moddevice.getProductId();
        // For vendor 66 and product 1 the key is "66&1", which matches the first entry.
        return knownModIds.contains(key);
    }

    /**
     * Unbinds the mod service and unregisters the receiver; the connection is not used after.
     */
    public void release() {
        // A second call throws IllegalArgumentException because the service is no longer bound.
        context.unbindService(this.connection);
        context.unregisterReceiver(this.receiver);
    }

    public ModDevice getModDevice() {
        return this.modDevice;
    }

    public ModManager getModSession() {
        return this.modSession;
    }

    protected void dispatchEmptyMessage(int what) {
        for (Handler handler : this.listeners) {
            handler.sendEmptyMessage(what);
        }
    }

    protected void dispatchMessage(Message message) {
        for (Handler handler : this.listeners) {
            // Each Handler gets its own copy, since one Message can sit in only one queue; the
            // caller keeps the original.
            handler.sendMessage(Message.obtain(message));
        }
    }

    protected void refreshDevice(final boolean attached) {
        // Each call starts its own thread, so the binder query stays off the caller's thread. When
        // lookups overlap, the one that calls setModDevice last decides the stored device.
        new Thread(new Runnable() {
            @Override
            public void run() {
                findDevice();
            }
        }).start();
    }

    public void setModDevice(ModDevice modDevice) {
        this.modDevice = modDevice;
        // Sent even when the device is unchanged or null, and listeners read the value through
        // getModDevice.
        dispatchEmptyMessage(1);
    }

    public void addListener(Handler handler) {
        this.listeners.add(handler);
    }

    protected void findDevice() {
        // The field is read once, so a disconnect that nulls it mid-lookup cannot cause a
        // NullPointerException here.
        ModManager session = this.modSession;
        if (session == null) {
            setModDevice(null);
            return;
        }
        try {
            List<ModDevice> list = session.getModList(false);
            if (list == null || list.size() == 0) {
                setModDevice(null);
                return;
            }
            // The first non-null matching device wins, and any later matches are ignored.
            for (ModDevice moddevice : list) {
                if (moddevice != null && isTargetDevice(moddevice)) {
                    setModDevice(moddevice);
                    return;
                }
            }
            setModDevice(null);
        } catch (RemoteException e) {
            // On failure, modDevice keeps its old value and no message is sent.
            e.printStackTrace();
        }
    }
}
