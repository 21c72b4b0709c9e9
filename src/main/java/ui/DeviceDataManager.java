/*
 * Supplies the version screen's rows. It reads the device name, serial number, hardware and
 * firmware revisions from the active engine, then keeps them current from broadcasts. The fragment
 * calls register in onCreate, onFragmentReady once its adapter exists, and unregister on destroy.
 * In between, each data or disconnect broadcast rewrites the shared items list and asks the
 * fragment to redraw. It also runs the update check behind an UpdateDialog and counts rapid taps
 * on the version row to unlock advanced settings.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.widget.Toast;

import util.Prefs;
import util.ByteArrayUtils;
import util.FontLoader;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.engines.EngineManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.engine.Engine;
import app.server.ServerApi;

import broadcast.LocalBroadcaster;

import settings.SettingItem;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class DeviceDataManager {
    private VersionFragment fragment;
    private String serialNumber;
    private String softwareRevision;
    private String hardwareRevision;

    /**
     * Tap-unlock state. A tap within TAP_WINDOW_MS of the previous one extends the streak, and a
     * slower tap restarts it at one.
     */
    private long lastTapTime = 0;
    private int tapCount     = 0;
    private final int TAP_WINDOW_MS = 400;
    private final int TAP_THRESHOLD = 5;

    private ArrayList<SettingItem> items = new ArrayList<>();

    private ArrayList<String> settingKeys;
    Engine engine;
    /**
     * Null means no value has arrived or the device disconnected, so the row shows the
     * not-connected text instead.
     */
    private String valueOrNotConnected(String value){
        return (value==null)?FontLoader.getString(R.string.device_not_conected):value;
    }

    /**
     * Rebuilds every row from the string array with a null value, hands the list to the fragment,
     * then fills the values. The fragment's adapter must already exist.
     */
    private void refreshSettings() {
        loadDeviceSettings();
        serialNumber = engine.getSerial();
        hardwareRevision = engine.getHardwareRevision();
        softwareRevision = engine.getFirmware();

        List<String> data = Arrays.asList(FontLoader.getStringArray(R.array.settings_version_items));
        items.clear();
        for (int i=0;i<data.size();i++){
            items.add(new SettingItem(data.get(i),null));
        }
        fragment.setVersions(items);

        updateItems();
    }

    /**
     * The indexes assume the string array has at least six entries, and row 1 gets no value here.
     * Rows 3 to 5 are shown only when the engine lists the matching key among its supported modes.
     */
    private void updateItems() {
        // Re-reads the active engine on each call, so row visibility follows the current engine's
        // modes while the three values stay the last ones received.
        loadDeviceSettings();
        items.get(0).setValue("2.5.10");
        items.get(2).setValue(engine.getDeviceName());

        if (settingKeys.contains("hw_version")) {
            items.get(3).setHidden(false);
            items.get(3).setValue(valueOrNotConnected(hardwareRevision));
        }else{
            items.get(3).setHidden(true);
        }
        if (settingKeys.contains("fw_version")) {
            items.get(4).setHidden(false);
            items.get(4).setValue(valueOrNotConnected(softwareRevision));
        }else{
            items.get(4).setHidden(true);
        }
        if (settingKeys.contains("serial")) {
            items.get(5).setHidden(false);
            items.get(5).setValue(valueOrNotConnected(serialNumber));
        }else{
            items.get(5).setHidden(true);
        }
        // After unregister the fragment is null, so only the list is updated.
        if (fragment != null) {
            fragment.refreshAdapter();
        }
    }

    private void loadDeviceSettings() {

        engine = EngineManager.getInstance().getActive();
        settingKeys = engine.getSupportedModes();
    }

    public DeviceDataManager() {
    }

    /**
     * Serves both the system and the local registration. Each known action stores its extra, a
     * disconnect clears all three values, and every call ends in updateItems.
     */
    private final BroadcastReceiver dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String extraData = intent.getStringExtra("com.greentest.greentesteco.EXTRA_DATA");
            if (action.equals("com.greentest.greentesteco.ACTION_DATA_SERIAL_NUMBER")) {
                serialNumber = extraData;
            }else if (action.equals("com.greentest.greentesteco.ACTION_DATA_HARDWARE_REVISION")) {
                hardwareRevision = extraData;
            } else if (action.equals("com.greentest.greentesteco.ACTION_DATA_SOFTWARE_REVISION")) {
                softwareRevision = extraData;
            }else if (action.equals("com.cyvetec.greentest.DEVICE_DISCONNECTED")) {
                    serialNumber = null;
                    hardwareRevision = null;
                    softwareRevision = null;
                }

            updateItems();
        }
    };

    public void register(VersionFragment versionFragment) {
        fragment = versionFragment;
        // The same receiver and filter go to the context and to the local broadcaster, so values
        // arrive through either channel. unregister removes both registrations.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.greentest.greentesteco.ACTION_DATA_SERIAL_NUMBER");
        intentFilter.addAction("com.greentest.greentesteco.ACTION_DATA_SOFTWARE_REVISION");
        intentFilter.addAction("com.greentest.greentesteco.ACTION_DATA_HARDWARE_REVISION");
        intentFilter.addAction("com.cyvetec.greentest.DEVICE_DISCONNECTED");
        // The core library here has no ContextCompat.registerReceiver; the flag exists from API 33.
        if (Build.VERSION.SDK_INT >= 33) {
            versionFragment.getContext().registerReceiver(dataReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            versionFragment.getContext().registerReceiver(dataReceiver, intentFilter);
        }

        LocalBroadcaster.getInstance(versionFragment.getContext()).registerReceiver(dataReceiver,intentFilter);
    }

    /**
     * Shows the dialog first because show runs its onCreate, which assigns the view fields the
     * callbacks later touch. The dialog posts its view changes through View.post, so these
     * callbacks need not run on the main thread.
     */
    void checkForUpdates() {
        UpdateDialog dialog = new UpdateDialog(fragment.getContext());
        dialog.show();

        new ServerApi().fetchAndroidVersion(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                dialog.showStringMessage(R.string.network_error);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any non-2xx status is reported as a generic error without reading the body.
                if (!response.isSuccessful()) {
                    dialog.showStringMessage(R.string.error);
                    return;
                }

                try {
                    String onlineVersion = response.body().string();
                    String currentVersion = "2.5.10";
                    // A positive result is taken to mean the server's version is newer, so the
                    // dialog offers it. Zero or negative shows the latest-version message.
                    int compareResult = ByteArrayUtils.compareVersions(onlineVersion,currentVersion);
                    if (compareResult > 0)
                        dialog.onVersionChecked(onlineVersion);
                    else
                        dialog.onVersionChecked(null);
                } catch (IOException e) {
                    // Reading the body can throw, in which case the dialog shows the generic
                    // error.
                    e.printStackTrace();
                    dialog.showStringMessage(R.string.error);
                }
            }
        });
    }

    public void unregister() {
        fragment.getActivity().unregisterReceiver(dataReceiver);
        LocalBroadcaster.getInstance(fragment.getActivity()).unregisterReceiver(dataReceiver);
        fragment = null;
    }

    /**
     * Example: five taps, each under 400 ms after the previous one, give counts 1 to 5 and unlock
     * on the fifth. The first tap always starts at 1 because lastTapTime begins at 0, and a 500 ms
     * gap resets the count to 1. Once the flag is set, later taps return at once.
     */
    void onVersionTap() {
        if (GreentestApplication.advancedSettingsUnlocked) return;

        long now = System.currentTimeMillis();
        if (now - lastTapTime < TAP_WINDOW_MS) {
            tapCount++;
            if (tapCount >= TAP_THRESHOLD) {
                vibrate();
                GreentestApplication.advancedSettingsUnlocked = true;
                Prefs.putBoolean("com.cyvetec.greentest.PREF_ADVANCED_SETTINGS_UNLOCKED", true);
                Toast.makeText(fragment.getContext(), "Advanced settings unlocked!", Toast.LENGTH_SHORT).show();
            }
        } else {
            tapCount = 1;
        }
        lastTapTime = now;
    }

    /**
     * Buzzes for 500 ms, using the one-shot effect from API 26 on and the older duration call
     * below that. A NullPointerException from a missing context or service is ignored, so the
     * unlock that follows still happens.
     */
    private void vibrate() {
        try {
            Vibrator vibrator = (Vibrator) fragment.getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(500);
            }
        } catch (NullPointerException ex) {

        }
    }

    public void onFragmentReady() {
        refreshSettings();
    }
}
