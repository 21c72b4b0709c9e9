/*
 * Opens settings from the home toolbar's menu and walks its pages by clicking rows at fixed
 * adapter positions: language, licence, policy, version and update check, advanced settings and
 * profile. openSettings builds the activity once per test and reuses it when called again. page
 * finds a fragment by its class-name tag and asserts that it is visible. Language and profile
 * changes end in System.exit, which expectRestart stops with a temporary SecurityManager.
 * restartIntent then checks that SplashActivity was started next. tearDown restores the default
 * locale and clears the server URL.
 */
package settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.activity.SplashActivity;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import app.server.TokenManager;
import app.settings.AdvancedSettingsFragment;
import app.ui.fragment.ChinaPolicyFragment;
import app.ui.fragment.LanguageSettingsFragment;
import app.ui.fragment.LicenseFragment;
import app.ui.fragment.ProfileFragment;
import backend.BackendServer;
import ui.VersionFragment;
import ui.home.HomeFragment;
import util.PrefKeys;
import util.Prefs;

/** The settings pages, reached from the home screen's toolbar. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SettingsPagesTest {
    /**
     * Captured when the test object is built, before the language test changes the default Locale.
     */
    private final Locale startLocale = Locale.getDefault();
    private MainActivity activity;

    @After
    public void tearDown() {
        Locale.setDefault(startLocale);
        TokenManager.serverUrl = null;
    }

    private SettingFragment openSettings() {
        if (activity == null) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        Toolbar toolbar = page(HomeFragment.class).requireView().findViewById(R.id.toolbar);
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // The menu item is matched by its translated title, so the activity's own string must
            // be used for the comparison.
            if (activity.getString(R.string.settings).contentEquals(menu.getItem(i).getTitle())) {
                ((MenuBuilder) menu).performItemAction(menu.getItem(i), 0);
            }
        }
        return page(SettingFragment.class);
    }

    private <T extends Fragment> T page(Class<T> type) {
        ShadowLooper.idleMainLooper();
        // Relies on each page having been added with its class name as its tag. A missing or
        // hidden page fails the assertion with the page's name.
        T fragment = type.cast(activity.getSupportFragmentManager().findFragmentByTag(type.getName()));
        assertTrue(type.getSimpleName() + " shown", fragment != null && fragment.isVisible());
        return fragment;
    }

    private void back() {
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    private static View row(Fragment page, int position) {
        RecyclerView list = page.requireView().findViewById(R.id.recy);
        // Sizing the list at 720 by 2800 lets every row have a view holder, which
        // findViewHolderForAdapterPosition needs.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 2800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void click(Fragment page, int position) {
        // performClick returns true only when a click listener ran, so a row without one fails
        // here.
        assertTrue(row(page, position).performClick());
        ShadowLooper.idleMainLooper();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Runs an action that ends in System.exit, and stops the exit there. */
    private static void expectRestart(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        // This manager allows every permission, but it turns an exit into a SecurityException that
        // unwinds out of the action.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // Reached only when the action returns without trying to exit.
            fail("the app did not restart");
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(previous);
        }
    }

    private Intent restartIntent() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void aLanguageChoiceRestartsTheAppInThatLanguage() {
        // Position 2 is the language row.
        click(openSettings(), 2);
        View languages = page(LanguageSettingsFragment.class).requireView();
        // button 0 is "auto", then come the codes of R.array.languages: en, ru, zh
        expectRestart(() -> languages.findViewById(2).performClick());
        // The choice stores both the language code and its button index.
        assertEquals("ru", Prefs.getString(PrefKeys.languageCode, null));
        assertEquals(2, Prefs.getInt(PrefKeys.languageIndex, 0));

        // A SplashActivity built from the restart intent uses the stored language, so item 2 of
        // the settings list comes out in Russian.
        SplashActivity restarted = Robolectric.buildActivity(SplashActivity.class, restartIntent()).create().get();
        assertEquals("Язык", restarted.getResources().getStringArray(R.array.settings_root_items)[2]);
    }

    @Test
    public void licenceAndChinaPolicyPages() {
        SettingFragment settings = openSettings();
        click(settings, 3);
        assertEquals(activity.getString(R.string.license_text), text(page(LicenseFragment.class).requireView(), R.id.text));
        back();
        // Position 8 is the China policy row.
        click(settings, 8);
        assertEquals(activity.getString(R.string.china_policy), text(page(ChinaPolicyFragment.class).requireView(), R.id.text));
        back();

        // the link under the list leads there too, and takes the red dot away
        View dot = settings.requireView().findViewById(R.id.red_dot);
        assertEquals(View.VISIBLE, dot.getVisibility());
        settings.requireView().findViewById(R.id.cn_policy_link2).performClick();
        assertEquals(activity.getString(R.string.china_policy), text(page(ChinaPolicyFragment.class).requireView(), R.id.text));
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void updateCheckAgainstTheServer() throws Exception {
        BackendServer server = new BackendServer(0);
        TokenManager.serverUrl = server.url();
        try {
            click(openSettings(), 4);
            VersionFragment version = page(VersionFragment.class);
            // 2.6.0 is newer than the installed 2.5.10 read at the version row, so the reply
            // offers an update, and the message ends with the new version.
            setVersion(server, "2.6.0");
            click(version, 1);
            String message = awaitMessage(ShadowDialog.getLatestDialog());
            assertTrue(message, message.startsWith(activity.getString(R.string.new_version_available)) && message.endsWith("2.6.0"));
            ShadowDialog.getLatestDialog().dismiss();

            // A server version equal to the installed one gives the up-to-date message.
            setVersion(server, "2.5.10");
            click(version, 1);
            assertEquals(activity.getString(R.string.this_is_last_version), awaitMessage(ShadowDialog.getLatestDialog()));
            ShadowDialog.getLatestDialog().dismiss();

            // no version kept: the server answers 400, and the error stays on screen
            setVersion(server, null);
            click(version, 1);
            awaitMessage(ShadowDialog.getLatestDialog());
            // After the first message appears, the wait goes on so that any later change would
            // show. The message must still be the error.
            Thread.sleep(300);
            ShadowLooper.idleMainLooper();
            assertEquals(activity.getString(R.string.error), awaitMessage(ShadowDialog.getLatestDialog()));
        } finally {
            server.stop();
        }
    }

    /** The version text the server keeps and answers with. */
    private static void setVersion(BackendServer server, String version) throws Exception {
        // Writes into the server's private "data" object. Gson's addProperty with a null string
        // stores a JSON null for "androidVersion".
        Field data = BackendServer.class.getDeclaredField("data");
        data.setAccessible(true);
        ((JsonObject) data.get(server)).addProperty("androidVersion", version);
    }

    private static String awaitMessage(Dialog dialog) throws InterruptedException {
        TextView message = dialog.findViewById(R.id.message);
        // Polls until the message view is visible, for at most 200 rounds, and returns its text
        // even if it never became visible.
        for (int i = 0; i < 200 && message.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return message.getText().toString();
    }

    /** How many receivers of the app's local broadcasts take this action. */
    private int localReceivers(String action) throws Exception {
        // Reads LocalBroadcastManager's private map from each action to its receiver records. An
        // action with no entry counts as 0.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        List<?> records = ((Map<String, List<?>>) actions.get(LocalBroadcastManager.getInstance(activity))).get(action);
        return records == null ? 0 : records.size();
    }

    @Test
    public void fiveQuickTapsOnTheVersionUnlockAdvancedSettings() throws Exception {
        SettingFragment settings = openSettings();
        // The advanced row at position 7 stays hidden until it is unlocked.
        assertEquals(View.GONE, row(settings, 7).getVisibility());
        // Counted before the version page opens, so the count after leaving it shows whether that
        // page unregistered its receiver.
        int serialReceivers = localReceivers("com.greentest.greentesteco.ACTION_DATA_SERIAL_NUMBER");
        click(settings, 4);
        VersionFragment version = page(VersionFragment.class);
        assertEquals("2.5.10", text(row(version, 0), R.id.setting_value));
        // Five clicks on row 0 run within very little looper time, which counts as quick.
        for (int i = 0; i < 5; i++) {
            click(version, 0);
        }
        assertTrue(GreentestApplication.advancedSettingsUnlocked);
        back();
        // the closed version page hears no more device data
        assertEquals(serialReceivers, localReceivers("com.greentest.greentesteco.ACTION_DATA_SERIAL_NUMBER"));
        back();

        // Once unlocked, the advanced row can be clicked from a freshly opened settings list.
        click(openSettings(), 7);
        AdvancedSettingsFragment advanced = page(AdvancedSettingsFragment.class);
        // the supported devices come from the database
        assertFalse(text(row(advanced, 2), R.id.setting_value).isEmpty());
        click(advanced, 1);
        assertTrue(GreentestApplication.showInternalValues);
        // The default of false means this passes only if true was actually stored.
        assertTrue(Prefs.getBoolean("com.cyvetec.greentest.PREF_SHOW_INTERNAL_VALUES", false));
        click(advanced, 0);
        assertFalse(GreentestApplication.advancedSettingsUnlocked);
        assertFalse(GreentestApplication.showInternalValues);
        // The default of true means this passes only if false was stored, not merely if the key is
        // missing.
        assertFalse(Prefs.getBoolean("com.cyvetec.greentest.PREF_ADVANCED_SETTINGS_UNLOCKED", true));
    }

    @Test
    public void unlinkingTheEmailAsksFirst() {
        Prefs.putString("registered-email", "user@example.org");
        // The address is set both in preferences and in the static field, since the profile page
        // shows the field.
        GreentestApplication.registeredEmail = "user@example.org";
        click(openSettings(), 5);
        View profile = page(ProfileFragment.class).requireView();
        assertEquals("user@example.org", text(profile, R.id.registered_email));
        View unlink = profile.findViewById(R.id.unlink_button);

        unlink.performClick();
        // Declining leaves the stored address in place.
        ShadowDialog.getLatestDialog().findViewById(R.id.negative).performClick();
        assertEquals("user@example.org", Prefs.getString("registered-email", null));

        unlink.performClick();
        // Confirming clears the stored address and restarts the app.
        expectRestart(() -> ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick());
        assertNull(Prefs.getString("registered-email", null));
        restartIntent();
    }
}
