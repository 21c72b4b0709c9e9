/*
 * Runs a full-screen Bluetooth device search and lets the user keep or skip the device that
 * connects. onCreate binds the views, then registers one receiver twice: with the system for
 * adapter on/off changes and with the local broadcaster for device-connected events. It then acts
 * on the current adapter state at once. Those events move the dialog between ScanState values
 * through setScanState, which only changes view visibility and message text. Confirm saves the
 * device and leaves demo mode, continue skips it and scans again, and cancel or back runs
 * releaseScan, which reconnects a saved device or falls back to demo mode.
 */
package com.cyvetec.greentest.ui_new;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import util.FontLoader;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.ble.BleManager;
import com.cyvetec.greentest.engines.EngineManager;
import com.cyvetec.greentest.ui.view.LoadingDotsView;

import broadcast.LocalBroadcaster;

public class BleSearchDialog extends Dialog implements View.OnClickListener {
    private Button cancelButton;
    private Button continueButton;
    private Button confirmButton;
    private View buttonGroup;
    private RelativeLayout scanRoot;
    private TextView messageView;
    private ImageView deviceIcon;
    private LoadingDotsView loadingDots;
    private BleManager scanController;
    /**
     * One receiver serves both registrations, so both have to be undone when the dialog closes; a
     * device-connected broadcast picks the icon from the device name and shows the keep/skip
     * buttons.
     */
    private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // With ERROR as the default, a missing extra matches neither case in
                // handleBluetoothState and changes nothing.
                int code = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                handleBluetoothState(code);

            } else if (action.equals("com.cyvetec.greentest.DEVICE_CONNECTED")) {
                String deviceName = intent.getStringExtra("com.cyvetec.greentest.EXTRA_DEVICE_NAME");
                updateDeviceIcon(deviceName);
                setScanState(ScanState.CANDIDATE_FOUND);
            }
        }
    };

    /**
     * Each value maps to one fixed set of visible views in setScanState; DEFAULT hides all of
     * them.
     */
    enum ScanState {
        SCANNING, CANDIDATE_FOUND, BT_OFF, DEFAULT
    }
    private ScanState scanState;

    public BleSearchDialog(@NonNull Context context) {
        super(context, R.style.FullscreenDialogTheme);
    }

    /**
     * Only STATE_OFF and STATE_ON act; transitional states such as turning on or off leave the UI
     * as it is. On OFF it first asks the manager to enable Bluetooth and shows the turn-on message
     * only if that call returns false.
     */
    private void handleBluetoothState(int code) {
        switch(code) {
            case BluetoothAdapter.STATE_OFF:
                if (!scanController.enableBluetooth()) {
                    setScanState(ScanState.BT_OFF);
                }
                break;

            case BluetoothAdapter.STATE_ON:
                setScanState(ScanState.SCANNING);
                BleManager.getInstance().startScan();
                break;
        }
    }

    /**
     * Ends the search without keeping a device: the receivers are unregistered, any failure there
     * is ignored, and scanning stops with the blacklist cleared. A saved address means that device
     * is reconnected; with none, the current device is dropped and the engine switches to demo
     * mode.
     */
    private void releaseScan() {
        try {
            LocalBroadcaster.getInstance(getContext()).unregisterReceiver(stateReceiver);
            getContext().unregisterReceiver(stateReceiver);
        } catch (Exception e) {
            // ignore
        }
        scanController.stopScan();
        scanController.clearBlacklist();

        if (!TextUtils.isEmpty(scanController.getSavedAddress())) {
            scanController.reconnectSavedDevice();

        } else {
            scanController.disconnectDevice();
            EngineManager.getInstance().setDemoMode(true);
        }
    }

    /**
     * Every branch sets all five views, so what is shown depends only on the new state, never on
     * the previous one. CANDIDATE_FOUND leaves the message text alone because it hides the
     * message.
     */
    private void setScanState(ScanState state) {
        switch (state) {
            case SCANNING:
                scanState = ScanState.SCANNING;
                messageView.setText(FontLoader.getString(R.string.device_searching_message));
                buttonGroup.setVisibility(View.GONE);
                deviceIcon.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                loadingDots.setVisibility(View.VISIBLE);
                cancelButton.setVisibility(View.VISIBLE);
                break;
            case CANDIDATE_FOUND:
                scanState = ScanState.CANDIDATE_FOUND;
                buttonGroup.setVisibility(View.VISIBLE);
                deviceIcon.setVisibility(View.VISIBLE);
                messageView.setVisibility(View.GONE);
                loadingDots.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                break;
            case BT_OFF:
                scanState = ScanState.BT_OFF;
                messageView.setText(FontLoader.getString(R.string.bt_turn_on_message));
                buttonGroup.setVisibility(View.GONE);
                deviceIcon.setVisibility(View.GONE);
                messageView.setVisibility(View.VISIBLE);
                loadingDots.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                break;
            case DEFAULT:
                scanState = ScanState.DEFAULT;
                buttonGroup.setVisibility(View.GONE);
                deviceIcon.setVisibility(View.GONE);
                messageView.setVisibility(View.GONE);
                loadingDots.setVisibility(View.GONE);
                cancelButton.setVisibility(View.GONE);
                break;
        }

    }

    private void bindViews() {
        buttonGroup = findViewById(R.id.buttons);
        continueButton = findViewById(R.id.continue_scan);
        continueButton.setOnClickListener(this);
        confirmButton = findViewById(R.id.confirm);
        confirmButton.setOnClickListener(this);
        scanRoot = findViewById(R.id.scan_root);
        // getLayoutTransition returns null unless the layout gives scan_root a LayoutTransition,
        // so this line relies on the layout declaring one.
        scanRoot.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
        messageView = findViewById(R.id.message);
        deviceIcon = findViewById(R.id.ic_mini);
        loadingDots = findViewById(R.id.loading_dots);
        cancelButton = findViewById(R.id.cancel);
        cancelButton.setOnClickListener(this);
    }

    /**
     * A null name is treated as empty, so a missing or unknown name gets the mini device icon;
     * only the two exact names get the other icon.
     */
    private void updateDeviceIcon(String name) {
        if (name == null) {
            name = "";
        }

        if (name.equals("GT v7") || name.equals("GreentestBT")) {
            deviceIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.ic_gt6_device));

        } else {
            deviceIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.mipmap.ic_mini_device_select));
        }
    }

    @Override
    public void onBackPressed() {
        // Teardown runs before super, which closes the dialog.
        releaseScan();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Confirm and cancel fall through to dismiss; continue returns early so the dialog stays
        // open while it scans again.
        if (v == confirmButton) {
            // Keeping the device also turns demo mode off and ends the search.
            scanController.saveCurrentDevice();
            EngineManager.getInstance().setDemoMode(false);
            // Confirm does its own teardown instead of calling releaseScan, which would clear the
            // blacklist and reconnect or disconnect a device.
            LocalBroadcaster.getInstance(getContext()).unregisterReceiver(stateReceiver);
            getContext().unregisterReceiver(stateReceiver);
            scanController.stopScan();

        } else if (v == continueButton) {
            // The current device goes on the blacklist, which releaseScan clears if the search is
            // later cancelled or backed out of.
            scanController.addToBlacklist();
            scanController.disconnectDevice();
            setScanState(ScanState.SCANNING);
            BleManager.getInstance().startScan();
            return;

        } else if (v == cancelButton) {
            releaseScan();

        } else {
            return; // unknown view
        }

        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_scan_dialog);
        // Views must be bound before the state handling below, since handleBluetoothState calls
        // setScanState, which touches every view.
        bindViews();

        scanController = BleManager.getInstance();
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        getContext().registerReceiver(stateReceiver, filter);

        IntentFilter connectedFilter = new IntentFilter("com.cyvetec.greentest.DEVICE_CONNECTED");
        LocalBroadcaster.getInstance(getContext()).registerReceiver(stateReceiver, connectedFilter);

        // The adapter state is read once so the dialog starts in the right state without waiting
        // for a change broadcast; if Bluetooth is already on, this starts the scan.
        int adapterState = BleManager.getInstance().getAdapterState();
        handleBluetoothState(adapterState);
    }
}
