/*
 * Starts the main activity with the "moto" engine on a StandInMod bound as the mod service, takes
 * one water reading of 200 from the home list, and then checks the history dialog and the camera
 * picture path. Both tests run startOnMotoMod and then measureWater, and forgetEngines clears
 * EngineManager's static instance after each test. The camera test gives CameraWorker's private
 * crop and decode steps an ImageProxy built from dynamic proxies over a real JPEG, so no camera is
 * involved.
 */
package history;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.view.View;
import android.widget.TextView;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.engines.EngineManager;
import com.cyvetec.greentest.ui.weight.submit.CircularProgressButton;
import com.cyvetec.greentest.ui3.camera.CameraWorker;
import com.cyvetec.greentest.ui3.history.HistoryDialog;
import com.cyvetec.greentest.ui3.share.ShareHelper;
import com.motorola.mod.ModManager;
import com.motorola.mod.StandInMod;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import app.measure.WaterHardnessFormatter;
import app.screens.DetailPagerFragment;
import measure.Measure2;
import ui.binding.FragmentWaterBinding;
import ui.binding.ItemTextBinding;
import util.Prefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** History and photo of a water reading, on the ui3 screens the bottom buttons open. */
@RunWith(RobolectricTestRunner.class)
public class WaterRadiationHistoryTest {

    @After
    public void forgetEngines() throws ReflectiveOperationException {
        // Sets the private static field "instance" to null through reflection. Without this,
        // getInstance would give the next test the engine already initialised here.
        java.lang.reflect.Field instance = EngineManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void idle() {
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Waits at most 100 rounds of 20 ms of sleep plus 100 ms of looper time, then asserts the
        // condition, so a timeout fails here.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
    }

    /** Opens Water from the home list on the Moto Mod stand-in and takes one reading of 200. */
    private static Fragment measureWater(MainActivity main, StandInMod mod) throws InterruptedException {
        RecyclerView list = main.findViewById(R.id.recycler);
        layout(list);
        // Clicks every row whose title is exactly "Water". When no title matches, nothing opens,
        // and the pager lookup below finds no such page.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if ("Water".equals(((TextView) row.findViewById(R.id.title)).getText().toString())) {
                row.performClick();
            }
        }
        idle();
        DetailPagerFragment pager = main.findFragment(DetailPagerFragment.class);
        ViewPager viewPager = pager.getView().findViewById(R.id.pager);
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so this finds the fragment on the pager's current page.
        Fragment page = pager.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + viewPager.getCurrentItem());
        // The value is set before the click so that the reading the mod answers with is 200.
        mod.setNitrates(200);
        CircularProgressButton button = page.getView().findViewById(R.id.measure_button);
        button.performClick();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        // The second click happens only once the button's getProgress returns -2.
        await(() -> button.getProgress() == -2);
        button.performClick();
        idle();
        return page;
    }

    private static MainActivity startOnMotoMod(StandInMod mod) {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the mod service and binds it to this StandInMod, so the app's bind to that
        // service reaches it.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(ModManager.MOD_SERVICE);
        shadowOf(app).setComponentNameAndServiceForBindService(ModManager.MOD_SERVICE, mod);
        shadowOf(app).grantPermissions("com.motorola.mod.permission.RAW_PROTOCOL", "com.motorola.mod.permission.MOD_ACCESS_INFO");
        // The engine key is stored before init reads it, and the engine is ready before the
        // activity is built.
        Prefs.put(EngineManager.activeEngineKey, "moto");
        EngineManager.getInstance().init(app);
        idle();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void aSavedWaterReadingIsListedByTheHistoryButton() throws InterruptedException {
        StandInMod mod = new StandInMod("GT-7");
        MainActivity main = startOnMotoMod(mod);
        Fragment page = measureWater(main, mod);
        FragmentWaterBinding binding = DataBindingUtil.findBinding(page.getView());
        // The second button of the bottom bar opens the history dialog.
        binding.bottomBar.secondButton.getRoot().performClick();
        idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof HistoryDialog);
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.recycler);
        layout(rows);
        assertEquals(1, rows.getChildCount());
        // The expected subtitle comes from the stored result through the same formatter, so the
        // test does not fix a number format.
        MeasurementResult saved = GreentestApplication.storage.getMeasurementsForProduct(-1).get(0);
        String value = new WaterHardnessFormatter(main).formatValue(Measure2.FACTORY.create(saved));
        ItemTextBinding row = DataBindingUtil.getBinding(rows.getChildAt(0));
        assertEquals(value, row.subtitleView.getText().toString());
    }

    @Test
    public void theCameraXPictureIsCroppedScaledAndSavedToTheMeasurement() throws Exception {
        StandInMod mod = new StandInMod("GT-7");
        MainActivity main = startOnMotoMod(mod);
        measureWater(main, mod);
        Measure2 measure = Measure2.FACTORY.create(GreentestApplication.storage.getMeasurementsForProduct(-1).get(0));
        AtomicBoolean applied = new AtomicBoolean();
        // The callback only records that the picture was applied. Its null return satisfies the
        // lambda's return type.
        CameraWorker worker = new CameraWorker(new ShareHelper(main, new WaterHardnessFormatter(main)), measure, () -> {
            applied.set(true);
            return null;
        });

        // What CameraX hands the capture callback: a 1000x800 JPEG, which no camera can give here.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(1000, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        ByteBuffer data = ByteBuffer.wrap(jpeg.toByteArray());
        // getBuffer rewinds the shared buffer on every call, so each reader starts at byte 0.
        // Every other method of the plane returns 0.
        ImageProxy.PlaneProxy plane = (ImageProxy.PlaneProxy) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ImageProxy.PlaneProxy.class}, (p, m, a) -> m.getName().equals("getBuffer") ? data.rewind() : 0);
        // A rotation of 0 degrees keeps the decoded picture in its captured orientation.
        ImageInfo info = (ImageInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ImageInfo.class}, (p, m, a) -> m.getName().equals("getRotationDegrees") ? 0 : null);
        // The rectangle is held in an array so that a setCropRect from cropToSquare is seen by
        // later getCropRect calls and by the assertion.
        Rect[] crop = {new Rect(0, 0, 1000, 800)};
        ImageProxy image = (ImageProxy) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ImageProxy.class}, (p, m, a) -> {
            switch (m.getName()) {
                case "getWidth": return 1000;
                case "getHeight": return 800;
                case "getFormat": return ImageFormat.JPEG;
                case "getPlanes": return new ImageProxy.PlaneProxy[] {plane};
                case "getImageInfo": return info;
                case "getCropRect": return crop[0];
                case "setCropRect": crop[0] = (Rect) a[0]; return null;
                default: return null;
            }
        });
        // The capture callback's own steps: crop to a centred square, then decode and scale.
        Method cropToSquare = CameraWorker.class.getDeclaredMethod("cropToSquare", ImageProxy.class);
        Method decodeBitmap = CameraWorker.class.getDeclaredMethod("decodeBitmap", ImageProxy.class);
        cropToSquare.setAccessible(true);
        decodeBitmap.setAccessible(true);
        // The result of cropToSquare goes into decodeBitmap, and the decoded bitmap becomes the
        // view model's picture.
        worker.getCameraVM().setPicture((Bitmap) decodeBitmap.invoke(worker, cropToSquare.invoke(worker, image)));
        // The square side is the shorter edge, 800. Centring it in a width of 1000 gives a left
        // edge of (1000 - 800) / 2 = 100, so the crop runs from 100 to 900 across and from 0 to
        // 800 down.
        assertEquals(new Rect(100, 0, 900, 800), crop[0]);
        // The 800-pixel square is scaled to 600 by 600.
        assertEquals(600, worker.getCameraVM().getPicture().getWidth());
        assertEquals(600, worker.getCameraVM().getPicture().getHeight());

        // The page's apply button.
        worker.getCameraVM().applyPicture();
        await(applied::get);
        // Applying the picture stores it as the history photo of the measurement that was saved.
        assertTrue(GreentestApplication.storage.loadHistoryPhoto(null, measure.getId(), 0, 0));
    }
}
