/*
 * Main screen host: initScreen loads the layout, reads the active engine, registers stateReceiver
 * on the local broadcaster and mounts HomeFragment, and onCreate then starts the data change
 * notifier. Broadcasts about device connection, Bluetooth availability, battery level, measuring
 * state and engine changes become flags on BottomMessage. A search request runs a permission round
 * before opening the BLE search dialog. Each time the window gains focus, the bottom message is
 * re-synced with the engine's demo state and the engine is started. Two back presses within a
 * second tear down the setup, notifier, data source and engine, then end the process.
 */
package com.cyvetec.greentest.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextSwitcher;
import android.widget.Toast;

import androidx.annotation.NonNull;

import util.FontLoader;
import util.Logger;

import com.cyvetec.greentest.BottomMessage;
import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.base.BaseActivity;
import com.cyvetec.greentest.ble.BleManager;
import com.cyvetec.greentest.engines.DemoEngine;
import com.cyvetec.greentest.engines.EngineManager;
import com.cyvetec.greentest.ui.animation.TransitionAnimator;
import com.cyvetec.greentest.ui_new.BleSearchDialog;
import com.cyvetec.greentest.utils.PermissionRequester;

import app.engine.Engine;
import app.measure2.MeasurementManager;
import app.server.DataChangeNotifier;
import ui.home.HomeFragment;
import broadcast.LocalBroadcaster;
import setup.ApplicationSetup;

import java.util.EnumSet;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class MainActivity extends BaseActivity implements View.OnClickListener {

	private View frameContainer;
	private HomeFragment homeFragment = null;

	private BottomMessage bottomMessage;
	private TextSwitcher messageSwitcher;

	private DataChangeNotifier dataChangeNotifier;
	private Engine engine;

	/**
	 * Set by a SEARCH_NEW_DEVICE broadcast and cleared when the permission round is denied or the
	 * search dialog is dismissed; search broadcasts arriving in between are ignored, so only one
	 * permission round and dialog exist at a time.
	 */
	private boolean searching = false;
	private SparseArray<Object> pendingResults = new SparseArray<>();

	private String lastAction = null;
	private long lastBackPressTime = 0L;

	/**
	 * Shared with fragments through getPermissionRequester; permission results and returns from
	 * the settings screen are forwarded to it from onRequestPermissionsResult and
	 * onActivityResult.
	 */
	private PermissionRequester permissionRequester = new PermissionRequester(this);

	/**
	 * Registered on the local broadcaster in initScreen, until onDestroy, for exactly the actions
	 * handled below.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// The apply-state broadcasts toggle the nitrates-measured flag; onClick stops the
			// running measurement when getState reports NITRATES_MEASURED.
			if ("com.cyvetec.greentest.ACTION_APPLY_STATE_ENABLED".equals(action)) {
				bottomMessage.setNitratesMeasured(true);
			} else if ("com.cyvetec.greentest.ACTION_APPLY_STATE_DISABLED".equals(action)) {
				bottomMessage.setNitratesMeasured(false);
			} else if ("com.cyvetec.greentest.DEVICE_CONNECTED".equals(action)) {
				Logger.log("DEVICE_CONNECTED");
				if (bottomMessage != null) {
					bottomMessage.setDeviceDisconnected(false);
				}
			} else if ("com.cyvetec.greentest.DEVICE_DISCONNECTED".equals(action) || "com.cyvetec.greentest.MEDIA_STATE_UNAVAILABLE".equals(action)) {
				if ("com.cyvetec.greentest.DEVICE_DISCONNECTED".equals(action)) {
					Logger.log("DEVICE_DISCONNECTED");
				}
				if (bottomMessage != null) {
					if ("com.cyvetec.greentest.MEDIA_STATE_UNAVAILABLE".equals(action)) {
						bottomMessage.setBtOff(true);
					}
					bottomMessage.setDeviceDisconnected(true);
				}
			} else if ("com.cyvetec.greentest.MEDIA_STATE_AVAILABLE".equals(action)) {
				if (bottomMessage != null) {
					bottomMessage.setBtOff(false);
				}
			} else if ("com.cyvetec.greentest.BATTERY".equals(action)) {
				// The battery level arrives as a string extra, and 10 or below raises the
				// low-battery flag: "10" sets it, while "11" clears it.
				final int level = Integer.parseInt(intent.getStringExtra("com.cyvetec.greentest.EXTRA_DATA"));
				if (level <= 10) {
					if (bottomMessage != null) {
						bottomMessage.setBatteryLow(true);
					}
				} else {
					if (bottomMessage != null) {
						bottomMessage.setBatteryLow(false);
					}
				}
			} else if ("com.cyvetec.greentest.SEARCH_NEW_DEVICE".equals(action)) {
				if (!searching) {
					searching = true;
					// The location permission is always queued, and on API S and later the
					// Bluetooth connect and scan permissions are queued too, each forcing its
					// explanation. start runs them as one round whose results reach
					// onLocationPermissionResult.
					permissionRequester.addWithFlags("android.permission.ACCESS_COARSE_LOCATION", R.string.permission_request_explanation_location_ble, EnumSet.of(PermissionRequester.Flag.FORCE_EXPLAIN));
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
						permissionRequester.addWithFlags("android.permission.BLUETOOTH_CONNECT", R.string.permission_request_explanation_bluetooth_android_s, EnumSet.of(PermissionRequester.Flag.FORCE_EXPLAIN));
						permissionRequester.addWithFlags("android.permission.BLUETOOTH_SCAN", R.string.permission_request_explanation_bluetooth_android_s, EnumSet.of(PermissionRequester.Flag.FORCE_EXPLAIN));
					}
					permissionRequester.start(this::onLocationPermissionResult);
				}
			} else if (action.equals("com.cyvetec.greentest.ACTION_ENGINE_CHANGED")) {
				// Re-read the active engine on every change, and switch the message to demo mode
				// when its type key equals DemoEngine.typeKey.
				engine = EngineManager.getInstance().getActive();
				engine.prepare();
				setMessageDemoMode(engine.getTypeKey().equals(DemoEngine.typeKey));
			}
		}

		// The search dialog opens only when every requested permission came back granted, and
		// dismissing it clears searching; any denial switches the engine manager into demo mode
		// instead. An empty result array counts as a full grant.
		private void onLocationPermissionResult(int[] result) {
			boolean fullGrant = true;
			for (int aResult : result) {
				if (aResult != PackageManager.PERMISSION_GRANTED) {
					fullGrant = false;
					break;
				}
			}
			if (fullGrant) {
				BleSearchDialog dialog = new BleSearchDialog(MainActivity.this);
				dialog.setOnDismissListener(dialogInterface -> MainActivity.this.searching = false);
				dialog.show();
			} else {
				EngineManager.getInstance().setDemoMode(true);
				searching = false;
			}
		}
	};

	/**
	 * Keeps the BottomMessage made in initViews and builds one only if none exists, then prepares
	 * the engine and mirrors whether its type key is the demo engine's.
	 */
	private void setupBottomMessage(TextSwitcher message) {
		if (bottomMessage == null) {
			bottomMessage = new BottomMessage(this, message);
		}
		engine.prepare();
		setMessageDemoMode(engine.getTypeKey().equals(DemoEngine.typeKey));
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus gain, for example after a dialog closes, so the demo flag is
		// refreshed and engine.start is called again each time.
		if (hasFocus) {
			setupBottomMessage(messageSwitcher);
			engine.start();
		}
	}

	@Override
	protected void onPreInit() {
	}

	@Override
	protected void initScreen(Bundle savedInstanceState) {
		setContentView(R.layout.activity_main_new);

		// engine must be set here, before any focus change, because onWindowFocusChanged,
		// setupBottomMessage and shutdownApp dereference it.
		engine = EngineManager.getInstance().getActive();

		final LocalBroadcaster broadcaster = LocalBroadcaster.getInstance(this);
		final IntentFilter filter = new IntentFilter();
		filter.addAction("com.cyvetec.greentest.ACTION_APPLY_STATE_ENABLED");
		filter.addAction("com.cyvetec.greentest.ACTION_APPLY_STATE_DISABLED");
		filter.addAction("com.cyvetec.greentest.DEVICE_CONNECTED");
		filter.addAction("com.cyvetec.greentest.DEVICE_DISCONNECTED");
		filter.addAction("com.cyvetec.greentest.MEDIA_STATE_UNAVAILABLE");
		filter.addAction("com.cyvetec.greentest.MEDIA_STATE_AVAILABLE");
		filter.addAction("com.cyvetec.greentest.BATTERY");
		filter.addAction("com.cyvetec.greentest.SEARCH_NEW_DEVICE");
		filter.addAction("com.cyvetec.greentest.ACTION_ENGINE_CHANGED");
		// The receiver is registered before the fragment and views exist, and bottomMessage is
		// only assigned later in initViews, so most receiver branches check it for null.
		broadcaster.registerReceiver(stateReceiver, filter);

		dataChangeNotifier = DataChangeNotifier.getInstance();
		initFragment(savedInstanceState);
		initViews();
	}

	private void initFragment(Bundle savedInstanceState) {
		// On recreation from saved state the fragment manager restores the existing fragments, so
		// a new HomeFragment is added only on a fresh start.
		if (savedInstanceState == null) {
			homeFragment = new HomeFragment();
			loadRootFragment(R.id.frame_container, homeFragment);
		}
	}

	private void initViews() {
		frameContainer = findViewById(R.id.frame_container);
		messageSwitcher = findViewById(R.id.message);
		messageSwitcher.setOnClickListener(this);
		bottomMessage = new BottomMessage(this, messageSwitcher);
	}

	public void addMessageHeightListener(int priority, BottomMessage.HeightListener listener) {
		bottomMessage.addListener(priority, listener);
	}

	public void removeMessageHeightListener(int priority) {
		bottomMessage.removeListener(priority);
	}

	public void setMessageEnabled(boolean enabled) {
		if (bottomMessage != null) {
			bottomMessage.setEnabled(enabled);
		}
	}

	public void setMessageDemoMode(boolean demo) {
		bottomMessage.setDemoMode(demo);
	}

	public PermissionRequester getPermissionRequester() {
		return permissionRequester;
	}

	@Override
	public void onBackPressedSupport() {
		handleBackPress();
	}

	// Pops a fragment if there is one, otherwise exits on a second press within a second
	private void handleBackPress() {
		// The root HomeFragment stays as the single back stack entry, so a fragment is popped only
		// when more than one entry exists.
		if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
			pop();
		} else {
			// A press 800 ms after the previous one exits, while a press after 1500 ms only
			// restarts the one-second window and shows the hint again.
			long sinceLastPress = System.currentTimeMillis() - lastBackPressTime;
			if (sinceLastPress < 1000L) {
				finish();
				shutdownApp();
				System.exit(0);
			} else {
				lastBackPressTime = System.currentTimeMillis();
				Toast.makeText(this, R.string.again_to_exit_message, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs just before System.exit in handleBackPress and releases the application setup,
	 * notifier, data source and engine in that order.
	 */
	private void shutdownApp() {
		ApplicationSetup.release(this);
		dataChangeNotifier.stop();
		GreentestApplication.dataSource.release();
		engine.stop();
	}

	@Override
	public FragmentAnimator onCreateFragmentAnimator() {
		return new TransitionAnimator();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a return from the settings screen, the requester checks again whether the user
		// granted the permissions there.
		permissionRequester.recheckAfterSettings();
	}

	@Override
	public void onClick(View view) {
		if (view == messageSwitcher) {
			Logger.log("Bottom click!");
			if (bottomMessage == null) return;
			// Only the BT_OFF and NITRATES_MEASURED states react to a tap; a tap in any other
			// state does nothing.
			switch (bottomMessage.getState()) {
			
				case BT_OFF: {
					BleManager.getInstance().enableBluetooth();
					break;
				}

				case NITRATES_MEASURED: {
					MeasurementManager.getInstance(this).stopMeasurement(null);
					break;
				}
			
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FontLoader.apply(this);
		// dataChangeNotifier is assigned only in initScreen, which must have run before this line.
		dataChangeNotifier.start();
	}

	@Override
	protected void onDestroy() {
		Logger.log("-");
		// Pairs with the registration in initScreen, so the receiver does not outlive the
		// activity.
		LocalBroadcaster.getInstance(this).unregisterReceiver(stateReceiver);
		super.onDestroy();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onStop() {
		Logger.log("-");
		super.onStop();
	}
}
