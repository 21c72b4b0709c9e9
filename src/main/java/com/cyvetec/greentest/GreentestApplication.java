/*
 * Sets up the whole app once at process start and publishes the shared objects through public
 * static fields. onCreate first records the main thread and handler and starts Prefs. Then it
 * loads, or creates and persists, the user identity. It then initialises the token, session,
 * error-reporting, database, engine, catalog, location and measurement singletons. Prefs.init must
 * run before any Prefs read, and several later steps are given instance.
 */
package com.cyvetec.greentest;

import android.app.Application;
import android.os.Handler;

import app.database.MeasurementDatabase;
import app.database.ThumbnailCache;
import app.measure2.MeasurementManager;
import app.server.TokenManager;

import com.cyvetec.greentest.engines.EngineManager;

import logging.ActivityLogger;

import util.ByteArrayUtils;
import util.DeviceSession;
import util.FontLoader;
import util.Logger;
import util.PrefKeys;
import util.Prefs;

import location.LocationSource;
import location.LocationTracker;

import java.io.IOException;
import java.util.UUID;

public class GreentestApplication extends Application {

    public static GreentestApplication instance;
    public static Thread mainThread;
    public static int mainThreadId;
    public static Handler mainHandler;
    public static LocationSource dataSource;
    public static String userGuid;
    public static String userPassword;
    public static String registeredEmail;
    public static ThumbnailCache productCatalog;
    public static boolean databaseSetupFailed;
    public static boolean advancedSettingsUnlocked;
    public static boolean showInternalValues;
    public static ActivityLogger appComponent;

    public static GreentestApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        setup.ApplicationSetup.setDebug(false);
        setup.ApplicationSetup.init(this);

        // Waits until the logcat process exits; an interrupt or I/O failure is only printed, and
        // startup continues.
        String cmd = "logcat -P '" + android.os.Process.myPid() + "'";
        try {
            Runtime.getRuntime().exec(cmd).waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // instance is assigned before Prefs.init(instance) and the other setup calls that receive
        // it; onCreate runs on the main thread, so mainHandler posts to the main looper.
        instance = this;
        mainHandler = new Handler();
        mainThread = Thread.currentThread();
        mainThreadId = android.os.Process.myTid();

        Prefs.init(instance);

        // On first launch a random UUID is generated and stored; later launches read the same
        // value back, and the password below works the same way with 32 random characters.
        userGuid = Prefs.getString("user-guid", null);
        if (userGuid == null) {
            userGuid = UUID.randomUUID().toString();

            Prefs.putString("user-guid", userGuid);
        }

        Logger.log("UUID: " + userGuid);

        userPassword = Prefs.getString("user-password", null);
        if (userPassword == null) {
            userPassword = ByteArrayUtils.randomString(32);

            Prefs.putString("user-password", userPassword);
        }

        registeredEmail = Prefs.getString("registered-email", "");

        TokenManager.getInstance().init(getApplicationContext());

        DeviceSession.init();

        reporting.ErrorReporter.getInstance().start();

        storage = new MeasurementDatabase(instance);
        EngineManager.getInstance().init(getApplicationContext());

        productCatalog = new ThumbnailCache(instance);
        // Writing back the value just read stores the "auto" default, so the key exists from then
        // on; the same unit string goes to FontLoader and productCatalog.
        String degree = Prefs.getString(PrefKeys.TEMPERATURE_UNITS, "auto");
        Prefs.putString(PrefKeys.TEMPERATURE_UNITS, degree);
        FontLoader.setUnits(degree);
        productCatalog.setUnits(degree);

        dataSource = new LocationTracker(instance);

        MeasurementManager.init(getApplicationContext());

        // Both flags are read once, here at startup.
        advancedSettingsUnlocked = Prefs.getBoolean("com.cyvetec.greentest.PREF_ADVANCED_SETTINGS_UNLOCKED", false);
        showInternalValues = Prefs.getBoolean("com.cyvetec.greentest.PREF_SHOW_INTERNAL_VALUES", false);

        Logger.log("Initialisation completed!");

        appComponent = new ActivityLogger(this);
    }

    public static MeasurementDatabase storage;
    /**
     * Read by MeasurementResult.calcNitratesValue, where true forces the ZERO state.
     */
    public static boolean ignoreLowValues = false;
}
