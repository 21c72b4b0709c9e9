/*
 * Runs MainActivity end to end under Robolectric. A category row on the home list is tapped, the
 * detail pager's current page is looked up, and the measure button is driven through its progress
 * states. useMotoMod binds a StandInMod as the mod service, grants the mod permissions, saves the
 * mod engine as the active one and re-initialises EngineManager. It must run before start so the
 * activity sees that engine. Tests then check texts, scale zones, measurements saved in
 * GreentestApplication.storage and toasts.
 */
package app.screens;

import android.app.Application;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.engines.EngineManager;
import com.cyvetec.greentest.ui.view.CircularScaleView;
import com.cyvetec.greentest.ui.weight.submit.CircularProgressButton;
import com.motorola.mod.ModManager;
import com.motorola.mod.StandInMod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import app.radiation.RadiationFragment;
import util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The measuring screens, opened from the home list as the user does, on the demo engine and on the
 * Moto Mod stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasuringScreensTest {

    /** The engine manager is one per process; the next test's app starts with a new one. */
    @After
    public void forgetEngines() throws ReflectiveOperationException {
        // Clearing the private static field makes getInstance build a new manager in the next
        // test; otherwise the previous test's engine and binding would carry over.
        java.lang.reflect.Field instance = EngineManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by the given seconds and runs every task that comes
        // due, including delayed posts.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    /** Runs the main looper until the condition holds; the mod answers from its own thread. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Runs up to 100 rounds of a 20 ms real sleep plus 100 ms of looper time, about 2 s of
        // wall time. The final assertion fails the test if the condition still does not hold.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Makes the Moto Mod the active engine; with a mod, the stand-in tester is attached. */
    private static void useMotoMod(StandInMod mod) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(ModManager.MOD_SERVICE);
        // With null, the package manager still knows the service, but no binder is set for
        // binding, so no tester attaches.
        if (mod != null) {
            shadowOf(app).setComponentNameAndServiceForBindService(ModManager.MOD_SERVICE, mod);
        }
        shadowOf(app).grantPermissions("com.motorola.mod.permission.RAW_PROTOCOL", "com.motorola.mod.permission.MOD_ACCESS_INFO");
        // init reads the saved choice, so the choice is put first.
        Prefs.put(EngineManager.activeEngineKey, "moto");
        EngineManager.getInstance().init(app);
        idle(1);
    }

    private static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(1);
        return main;
    }

    /** Taps the home row of the category and returns the page the pager opens on. */
    private static Fragment openCategory(MainActivity main, String title) {
        RecyclerView list = main.findViewById(R.id.recycler);
        // The list is measured and laid out by hand at 480 by 4000 pixels, so it creates its row
        // views without a real screen and getChildAt can reach them.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows are matched by the text of their title view; every row that matches is clicked.
            if (title.equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.performClick();
            }
        }
        idle(1);
        DetailPagerFragment pager = main.findFragment(DetailPagerFragment.class);
        ViewPager viewPager = pager.getView().findViewById(R.id.pager);
        // The tag follows FragmentPagerAdapter's naming, built from the pager id and the item
        // index, so the lookup returns the page now shown.
        return pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
    }

    /** Starts with the measure button, waits for the tester, and stops to take the result. */
    private static CircularProgressButton measure(Fragment page) throws InterruptedException {
        CircularProgressButton button = page.getView().findViewById(R.id.measure_button);
        // A first click starts the measure at progress 50. The test waits for progress -2 before
        // the second click, which takes the result.
        button.performClick();
        assertEquals(50, button.getProgress());
        // Three seconds of looper time let the measure's timed steps run before polling for the
        // tester's answer.
        idle(3);
        await(() -> button.getProgress() == -2);
        button.performClick();
        idle(1);
        return button;
    }

    private static String text(Fragment page, int id) {
        return ((TextView) page.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void nitratesOnTheDemoEngine() throws InterruptedException {
        MainActivity main = start();
        EngineManager.getInstance().setDemoMode(true);
        Fragment page = openCategory(main, "Fruits");
        assertEquals(DetectionFragment.class, page.getClass());
        CircularProgressButton button = measure(page);
        // The demo tester reads zero, which passes and is not kept.
        assertEquals(100, button.getProgress());
        assertEquals("0", button.getCompleteText());
        assertEquals(main.getString(R.string.pass), text(page, R.id.result_text));
        // Nothing is saved for the product that the Fruits page measures.
        assertTrue(GreentestApplication.storage.getMeasurementsForProduct(103).isEmpty());
    }

    @Test
    public void nitratesOnTheMotoModAreConvertedJudgedAndSaved() throws InterruptedException {
        StandInMod mod = new StandInMod("GT-7");
        // The mod is attached before start, so the activity opens with the mod engine active.
        useMotoMod(mod);
        MainActivity main = start();
        Fragment page = openCategory(main, "Fruits");
        // Apple: norm 60, formula x*0.8 for the Moto Mod. 100 gives 80: above the norm, under twice it.
        mod.setNitrates(100);
        CircularProgressButton button = measure(page);
        assertEquals("80", button.getCompleteText());
        assertEquals(main.getString(R.string.caution), text(page, R.id.result_text));
        ArrayList<MeasurementResult> saved = GreentestApplication.storage.getMeasurementsForProduct(103);
        // Only this reading is saved for the product: one entry holding the converted 80, not the
        // raw 100.
        assertEquals(1, saved.size());
        assertEquals(80, saved.get(0).resultValue);

        // 200 gives 160, twice the norm and more.
        mod.setNitrates(200);
        measure(page);
        // Worked through: 200 × 0.8 = 160, which is at least 120, twice the norm of 60.
        assertEquals(main.getString(R.string.nitrates_danger), text(page, R.id.result_text));
    }

    @Test
    public void waterHardnessLandsInItsZone() throws InterruptedException {
        StandInMod mod = new StandInMod("GT-7");
        useMotoMod(mod);
        MainActivity main = start();
        Fragment page = openCategory(main, "Water");
        assertEquals(WaterFragment.class, page.getClass());
        // The reading for a raw 200 must land in the medium-hardness zone of the scale.
        mod.setNitrates(200);
        measure(page);
        CircularScaleView scale = page.getView().findViewById(R.id.scale);
        assertEquals(main.getString(R.string.water_medium_hardness), scale.getCurResultText());
        // Between soft's end (159) and medium's start (160) lies the gap below medium.
        scale.setValue(159.5f);
        // setValue moves the scale directly; 159.5 lies above soft's end but below medium's start,
        // and the scale still names it soft.
        assertEquals(main.getString(R.string.water_soft), scale.getCurResultText());
    }

    @Test
    public void radiationShowsOnItsGaugeAndPauseHoldsItUntilUnpaused() throws InterruptedException {
        StandInMod mod = new StandInMod("GT-7");
        useMotoMod(mod);
        MainActivity main = start();
        Fragment page = openCategory(main, "Radiation");
        assertEquals(RadiationFragment.class, page.getClass());
        TextSwitcher value = page.getView().findViewById(R.id.start);
        String elevated = main.getString(R.string.elevated).toUpperCase();
        mod.measureRadiation(100);
        // The gauge shows its text in upper case, so the elevated label is compared in upper case;
        // a reading of 100 must show as elevated.
        await(() -> elevated.equals(((TextView) value.getCurrentView()).getText().toString()));

        ImageView pause = page.getView().findViewById(R.id.pause);
        pause.performClick();
        // The reading of 25 is sent from a short-lived thread while the display is paused.
        Thread worker = new Thread(() -> mod.measureRadiation(25));
        worker.start();
        worker.join();
        // the worker has ended well before the next frames: the channel must outlive it
        Thread.sleep(2500);
        // 2.5 s of real time and then 1 s of looper time give later frames time to arrive and be
        // handled; the shown text must stay elevated while paused.
        idle(1);
        assertEquals(elevated, ((TextView) value.getCurrentView()).getText().toString());

        // un-pausing shows the reading kept while paused, and later readings show as they come
        pause.performClick();
        // Once unpaused, the 25 kept during the pause replaces the elevated text, and a fresh 100
        // turns it back.
        await(() -> !elevated.equals(((TextView) value.getCurrentView()).getText().toString()));
        mod.measureRadiation(100);
        await(() -> elevated.equals(((TextView) value.getCurrentView()).getText().toString()));
    }

    @Test
    public void aCategoryWithoutProductsOpensAnEmptyList() {
        // Removes every product of group 2 before the activity starts; the column name is quoted
        // because "group" is an SQL keyword.
        GreentestApplication.storage.getWritableDatabase().execSQL("delete from products where \"group\" = 2");
        Fragment page = openCategory(start(), "Fruits");
        // The opened page's product list holds no items.
        assertEquals(0, ((RecyclerView) page.getView().findViewById(R.id.mrecy)).getAdapter().getItemCount());
    }

    @Test
    public void withoutATesterMeasureSaysItIsNotReady() throws InterruptedException {
        useMotoMod(null);
        MainActivity main = start();
        Fragment page = openCategory(main, "Fruits");
        ((CircularProgressButton) page.getView().findViewById(R.id.measure_button)).performClick();
        // Pressing measure with no tester shows the not-ready message as a toast.
        assertEquals(main.getString(R.string.device_not_ready_message), ShadowToast.getTextOfLatestToast());
    }
}
