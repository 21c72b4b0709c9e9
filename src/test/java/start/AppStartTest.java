/*
 * Robolectric tests that start the app from its launcher intent and check the splash flow and the
 * home screen it opens. Each test builds an activity through Robolectric and then moves the paused
 * main looper forward with idle, so posted and delayed work runs before the asserts. Dialogs are
 * read through ShadowDialog, whose latest dialog is static, so it is reset before a second launch
 * in the same test. The exit test installs ExitTrap to catch System.exit, and releaseExitTrap
 * clears it after every test.
 */
package start;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetec.greentest.BottomMessage;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.activity.SplashActivity;
import com.cyvetec.greentest.engines.DemoEngine;
import com.cyvetec.greentest.engines.EngineManager;
import com.cyvetec.greentest.ui.weight.searchView.MaterialSearchView;
import com.cyvetec.greentest.utils.PermissionRequester;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.database.IconInfo;
import app.screens.DetectionFragment;
import settings.SettingFragment;

import java.lang.reflect.Field;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The app's own start (splash, terms, engine, sign-up choice) and the home screen it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Turns the app's System.exit into an exception the test can see. */
    static class ExitTrap extends SecurityManager {
        /**
         * Every permission check is allowed, since the default SecurityManager refuses many of
         * them; setSecurityManager(null) itself goes through this check, so without the override
         * the trap could not be removed again.
         */
        @Override
        public void checkPermission(Permission perm) {
        }

        @Override
        public void checkPermission(Permission perm, Object context) {
        }

        /**
         * Runtime.exit asks checkExit first, so throwing here keeps the JVM running and hands the
         * status to the test: System.exit(0) surfaces as a SecurityException with the message
         * "exit 0".
         */
        @Override
        public void checkExit(int status) {
            throw new SecurityException("exit " + status);
        }
    }

    @After
    public void releaseExitTrap() {
        // Runs even when a test fails before removing its own trap, so no later test in the same
        // JVM runs with ExitTrap installed.
        System.setSecurityManager(null);
    }

    private static Intent launcher() {
        // Asks the package manager for the intent Android itself would use to launch the app; it
        // is null when the manifest declares no launcher activity.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by the given span and runs every task due within it, so
        // delayed steps posted by the activities happen before the asserts.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown, when the latest one was dismissed, or when it is not an
        // appcompat AlertDialog, so assertNull checks that no alert is on screen.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** Opens MainActivity from the intent the splash started, and returns its home list texts. */
    private static MainActivity openMain(SplashActivity splash) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each start is seen
        // once; a splash that started nothing gives null and the next line throws.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Building MainActivity with the splash's own intent passes on whatever extras the splash
        // put in it; idle(1) then lets its posted setup finish.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle(1);
        return main;
    }

    private static ArrayList<String> homeTitles(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView has no child views in Robolectric;
        // the 4000-pixel height lets every row of a short list be laid out, while rows below that
        // height would be missing from the titles.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row must hold a TextView with the id title, or this line throws.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void firstStartAcceptsTermsOnTheDemoEngineAndGoesOnAnonymouslyToTheHomeList() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        // The splash's delayed steps get two seconds of looper time, so the terms dialog is
        // expected to be up when it is read.
        idle(2);
        AlertDialog terms = latestAlert();
        assertTrue(((TextView) terms.findViewById(android.R.id.message)).getText().toString().contains(splash.getString(R.string.china_policy_link_1)));
        // Accepting the terms lets the start go on; the following idle gives that one second of
        // looper time.
        terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);

        // Robolectric's device has neither a Moto Mod nor Bluetooth LE, so the demo engine is the
        // one engine and is chosen without asking.
        assertNull(latestAlert());
        assertEquals(DemoEngine.typeKey, EngineManager.getInstance().getActive().getTypeKey());
        View anonymous = splash.findViewById(R.id.anonymous);
        // isShown is true only when the view and all its parents are visible, so the anonymous
        // choice must be on screen once the engine is set.
        assertTrue(anonymous.isShown());
        anonymous.performClick();
        MainActivity main = openMain(splash);
        ArrayList<String> titles = homeTitles(main);
        // At least one row must come before the community and wiki pair, which must be the last
        // two rows.
        assertTrue(titles.size() > 2);
        assertEquals(main.getString(R.string.community), titles.get(titles.size() - 2));
        assertEquals(main.getString(R.string.wiki), titles.get(titles.size() - 1));

        // A second start keeps the prefs: no terms dialog, and the same home list.
        ShadowDialog.reset();
        // The reset above drops the first run's terms dialog, so a null from latestAlert now means
        // this start showed no alert at all.
        SplashActivity again = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        idle(2);
        assertNull(latestAlert());
        again.findViewById(R.id.anonymous).performClick();
        // The titles must match the first run's exactly and in the same order.
        assertEquals(titles, homeTitles(openMain(again)));
    }

    @Test
    public void theHomeToolbarSettingsItemOpensTheSettings() {
        // Started without an intent, so the home screen is reached without going through the
        // splash.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        // Settings must be the last toolbar item; if the menu order changes, this test fails on
        // the title check.
        MenuItem settings = toolbar.getMenu().getItem(toolbar.getMenu().size() - 1);
        assertEquals(main.getString(R.string.settings), settings.getTitle().toString());
        ((MenuItemImpl) settings).invoke();
        // invoke runs the same handling as a tap on the item; the idle lets the fragment
        // transaction commit before the fragment is looked up.
        idle(1);
        // The fragment is looked up by its class name as tag; a missing fragment fails here with a
        // NullPointerException, not an assertion.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(SettingFragment.class.getName()).isResumed());
    }

    @Test
    public void searchSuggestsTheProductsThatMatchAndOpensTheOneTapped() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        ((MenuItemImpl) toolbar.getMenu().getItem(0)).invoke();
        MaterialSearchView search = main.findViewById(R.id.search_view);
        assertTrue(search.isOpen());
        // The search view's first child holds the query field at index 0 and the suggestion list
        // at index 1, which ties the test to that layout.
        ViewGroup content = (ViewGroup) search.getChildAt(0);
        ((EditText) content.getChildAt(0)).setText("ot");
        // Setting the text filters the suggestions without any idle: Carrot and Potato both
        // contain "ot", they must come in that order, and each list item is an IconInfo.
        ListView suggestions = (ListView) content.getChildAt(1);
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < suggestions.getCount(); i++) {
            names.add(((IconInfo) suggestions.getItemAtPosition(i)).getName());
        }
        assertEquals(Arrays.asList("Carrot", "Potato"), names);

        // A null view and id 0 are enough for performItemClick to call the list's click listener
        // for position 0, Carrot; three seconds of looper time let the screen change run.
        suggestions.performItemClick(null, 0, 0);
        idle(3);
        // The product screen only has to be added, not resumed, and the search view must be hidden
        // once it opens.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag(DetectionFragment.class.getName()).isAdded());
        assertFalse(search.isShown());
    }

    @Test
    public void theBottomBarDropsAFlagClearedWithinItsDelayAndADestroyedHomeStopsListening() throws ReflectiveOperationException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // BottomMessage is built over a fresh TextSwitcher that is not in the layout, so only its
        // state is checked.
        BottomMessage message = new BottomMessage(main, new TextSwitcher(main));
        message.setDemoMode(true);
        message.setDemoMode(false);
        idle(1);
        // Demo mode turned on and straight off again must leave the message hidden once a second
        // has passed.
        assertEquals(BottomMessage.State.HIDE, message.getState());

        // The bus is one per process, so earlier tests' screens may still be on it: only this one is looked up.
        controller.destroy();
        // mReceivers is LocalBroadcastManager's private map keyed by receiver, and stateReceiver
        // is MainActivity's own field; both are read by reflection, so renaming either one makes
        // this throw NoSuchFieldException.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        Field stateReceiver = MainActivity.class.getDeclaredField("stateReceiver");
        receivers.setAccessible(true);
        stateReceiver.setAccessible(true);
        // After destroy the home screen's receiver must no longer be a key, so destroying the
        // screen has to unregister it.
        assertFalse(((Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(main))).containsKey(stateReceiver.get(main)));
    }

    @Test
    public void backShowsExitToastAndASecondBackWithinASecondCloses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1);

        // The first back press only warns with a toast, and the activity keeps running.
        main.onBackPressed();
        assertEquals(main.getString(R.string.again_to_exit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // The trap goes in just before the press that should exit, so the first press runs under
        // the normal setup.
        System.setSecurityManager(new ExitTrap());
        String exit = null;
        try {
            // No idle runs between the two presses, so the looper clock stays inside the
            // one-second window.
            main.onBackPressed();
        } catch (SecurityException e) {
            exit = e.getMessage();
        }
        // Cleared before the asserts so a failed assert does not leave the trap in place; exit
        // stays null when the app did not call System.exit.
        System.setSecurityManager(null);
        assertEquals("exit 0", exit);
        // isFinishing is already true when the exception arrives, so finish must run before the
        // exit call.
        assertTrue(main.isFinishing());
    }

    @Test
    public void aConfirmedOrInterruptedDenialMovesThePermissionQueueOn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1);
        PermissionRequester requester = main.getPermissionRequester();
        // Storage is queued first with USER_ACTION and camera second with no flags; the requests
        // are expected in that order.
        requester.addWithFlags(Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_request_explanation_storage, EnumSet.of(PermissionRequester.Flag.USER_ACTION));
        requester.addWithFlags(Manifest.permission.CAMERA, R.string.permission_request_explanation_camera, EnumSet.noneOf(PermissionRequester.Flag.class));
        // A one-slot array lets the lambda store the grant results, since a captured local must be
        // effectively final.
        int[][] results = new int[1][];
        requester.start(grantResults -> results[0] = grantResults);

        // The storage denial is explained; its confirm button goes on to the camera.
        Intent denied = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_DENIED});
        // The storage request shows up as an activity started for result; answering it with
        // RESULT_OK and a denied result plays the user refusing.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, denied);
        // The explanation dialog's confirm button is found by the positive id in its own layout.
        ShadowDialog.getLatestDialog().findViewById(R.id.positive).performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // An interrupted request comes back cancelled, with empty arrays.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // One entry per queued permission in queue order: the storage denial is kept, and the
        // cancelled camera request also counts as denied.
        assertArrayEquals(new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED}, results[0]);
    }
}
