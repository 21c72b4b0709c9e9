/*
 * Exercises the app's server code against a BackendServer started for each test on a free port.
 * Its URL is set on TokenManager before each test and cleared after, and DataChangeNotifier is
 * stopped at the end. Tests drive registration and email verification through SplashActivity,
 * token fetching and renewal through ServerApi calls made off the main thread, and two-way sync
 * through ServerSyncService and the app's storage. The server's users and measures maps are read
 * directly to see what reached it. Callbacks post to the main looper, so await mixes looper time
 * with real sleeps until a condition holds.
 */
package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.BackendServer;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.SplashActivity;
import com.cyvetec.greentest.engines.EngineManager;
import com.cyvetec.greentest.service.ServerSyncService;

import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import util.Prefs;

/** The app against the stand-in backend, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest {
    private BackendServer server;

    @Before
    public void startServer() throws IOException {
        // A new server for each test starts with empty users and measures maps.
        server = new BackendServer(0);
        TokenManager.serverUrl = server.url();
    }

    @After
    public void stopServer() {
        // Stopped here because the sync test starts it through the same getInstance.
        DataChangeNotifier.getInstance().stop();
        TokenManager.serverUrl = null;
        server.stop();
    }

    /** Runs the main looper, where the app's callbacks post, until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 400 rounds of 25 ms of looper time and a 25 ms sleep, about 10 s of wall
        // time. The final assertion fails the test if the condition never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            Thread.sleep(25);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A blocking call, made off the main thread as the app makes it. */
    static <T> T offMain(Callable<T> call) throws Exception {
        // A new single-thread executor runs the call, and the result is awaited for up to 20 s; a
        // timeout or an exception in the call fails the test.
        return Executors.newSingleThreadExecutor().submit(call).get(20, TimeUnit.SECONDS);
    }

    private BackendServer.User register() throws Exception {
        // The callback only closes the response. The new user is detected by polling the server's
        // users map for the app's userGuid.
        new ServerApi().register("ann@example.com", new Callback() {
            @Override public void onFailure(Call call, IOException e) { }
            @Override public void onResponse(Call call, Response response) { response.close(); }
        });
        await(() -> server.users.containsKey(GreentestApplication.userGuid));
        return server.users.get(GreentestApplication.userGuid);
    }

    /** The splash with the terms accepted and the demo engine, up to its register form. */
    private SplashActivity openSplash(Intent intent) throws InterruptedException {
        // With the policy marked accepted and the demo engine on, the splash goes on to its
        // registration form.
        Prefs.putBoolean("china-policy-accepted", true);
        EngineManager.getInstance().setDemoMode(true);
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    @Test
    public void newUserSignsUpFromTheSplashAndTheLinkVerifiesTheEmail() throws Exception {
        SplashActivity splash = openSplash(null);
        // The registration layout shows only after the splash's start-up steps, so its visibility
        // is awaited.
        await(() -> splash.findViewById(R.id.reg_layout).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.register).performClick();
        ((EditText) splash.findViewById(R.id.email)).setText("ann@example.com");
        splash.findViewById(R.id.validate).performClick();
        // registeredEmail is set once the server has taken the registration; the server then holds
        // the user with verified still false.
        await(() -> "ann@example.com".equals(GreentestApplication.registeredEmail));
        BackendServer.User user = server.users.get(GreentestApplication.userGuid);
        assertEquals("ann@example.com", user.email);
        assertFalse(user.verified);
        // A later start resends the link and opens the main screen, the email still unverified.
        SplashActivity again = openSplash(null);
        // isFinishing turns true when the splash hands over to the main screen.
        await(again::isFinishing);
        assertFalse(Prefs.getBoolean("email-verified", false));

        // The mailed link opens the splash, which restarts itself with the link's data.
        String link = "https://mobile.vendor.example/appusers/verify?UUID=" + user.uuid + "&email=" + user.email + "&pinCode=" + user.pin;
        Application app = RuntimeEnvironment.getApplication();
        assertEquals(SplashActivity.class.getName(), app.getPackageManager()
                .resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0).activityInfo.name);
        // A wrong pin is refused with the server's text after the app's own.
        openSplash(verifyIntent(app, user, user.pin + "0"));
        await(() -> "An error occurred: Wrong pin code".equals(
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        assertFalse(user.verified);
        openSplash(verifyIntent(app, user, user.pin));
        // With the right pin, both the server's user and the saved preference become verified.
        await(() -> user.verified && Prefs.getBoolean("email-verified", false));
    }

    /**
     * Builds the intent the splash handles for verification, with the uuid, email and pin each
     * under its own extra key.
     */
    private static Intent verifyIntent(Application app, BackendServer.User user, String pin) {
        return new Intent(app, SplashActivity.class).setAction("com.cyvetec.greentest.ACTION_VERIFY_EMAIL")
                .putExtra("com.cyvetec.greentest.EXTRA_DATA_UUID", user.uuid)
                .putExtra("com.cyvetec.greentest.EXTRA_DATA_EMAIL", user.email)
                .putExtra("com.cyvetec.greentest.EXTRA_DATA_PIN", pin);
    }

    @Test
    public void anEmptyOrWrongEmailIsRefusedWithTheAppsMessage() throws Exception {
        SplashActivity splash = openSplash(null);
        await(() -> splash.findViewById(R.id.reg_layout).getVisibility() == View.VISIBLE);
        splash.findViewById(R.id.register).performClick();
        EditText email = splash.findViewById(R.id.email);
        // An empty string and an address with nothing after the at sign are both refused by the
        // form with the app's error.
        for (String wrong : new String[] {"", "ann@"}) {
            email.setText(wrong);
            splash.findViewById(R.id.validate).performClick();
            assertEquals(splash.getString(R.string.error_incorrect_email), String.valueOf(email.getError()));
        }
        // Neither value led to a user on the server.
        assertTrue(server.users.isEmpty());
    }

    @Test
    public void tokenIsFetchedForAKnownUserAndRenewedAfter401() throws Exception {
        // An unknown user gets no token, so the upload is refused.
        assertFalse(offMain(() -> new ServerApi().postMeasures("[]")));

        BackendServer.User user = register();
        // Once the user is registered, the upload succeeds, and the token the server issued is the
        // one saved in preferences.
        assertTrue(offMain(() -> new ServerApi().postMeasures("[]")));
        String first = user.token;
        assertEquals(first, Prefs.getString("user-token", null));

        // An expiry of 0 makes the saved token stale on the server. The next upload must still
        // succeed, and both the server and the preferences must end up with a new token.
        user.expiresDate = 0;
        assertTrue(offMain(() -> new ServerApi().postMeasures("[]")));
        assertNotEquals(first, user.token);
        assertEquals(user.token, Prefs.getString("user-token", null));
    }

    @Test
    public void syncUploadsMeasurementsPatchesPlacesAndBringsDownUpdates() throws Exception {
        register();
        // Android's part: the service that DataChangeNotifier starts and binds.
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<ServerSyncService> service = Robolectric.buildService(ServerSyncService.class).create();
        // bindService is pointed at the binder of the built service, so DataChangeNotifier's bind
        // connects to this ServerSyncService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ServerSyncService.class), service.get().onBind(null));
        DataChangeNotifier.getInstance().start();
        // The start intent queued by DataChangeNotifier.start is delivered to the same service,
        // and the looper then runs what it posted.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        MeasurementResult result = new MeasurementResult();
        result.productId = 101;
        result.deviceId = 1;
        result.rawValue = 50;
        result.resultValue = 60;
        result.timestamp = new Date(1765000000000L);
        GreentestApplication.storage.insertMeasurement(result);
        // The server keys measures by the user's guid and the id that insertMeasurement gave the
        // result.
        String key = GreentestApplication.userGuid + "/" + result.id;
        // Sent, and marked sent once the server took it.
        await(() -> GreentestApplication.storage.getUnsyncedMeasurements().isEmpty());
        // The server holds the raw value 50, not the converted 60.
        assertEquals(50, server.measures.get(key).get("value").getAsInt());

        GreentestApplication.storage.updateHistoryPlace(result.id, "farm-shop");
        // The wait ends when the place on the server has become a JSON primitive, which is the
        // patched string.
        await(() -> server.measures.get(key).get("place").isJsonPrimitive());
        assertEquals("farm-shop", server.measures.get(key).get("place").getAsString());

        // Newer formulas and device numbers than the database's come down into it.
        await(() -> "x*1.3".equals(GreentestApplication.storage.getFunctionFormula(101, 2)));
        assertEquals("x*1.4", GreentestApplication.storage.getFunctionFormula(101, 4));
        try (Cursor device = GreentestApplication.storage.rawQuery("select name from device_numbers where rowid=?", new String[] {"5"})) {
            assertTrue(device.moveToFirst());
            assertEquals("Greentest 7", device.getString(0));
        }
    }
}
