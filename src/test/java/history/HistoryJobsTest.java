/*
 * Drives the main activity under Robolectric from the home list to the detection screen, feeds it
 * nitrate readings by local broadcast, and checks what the history, share, camera and place
 * buttons do with each saved result. openDetection fills the controller, main and detection fields
 * that measure, shownValue, openHistory and sharedPng all read. So it runs first in every test,
 * and those fields are fetched again after a recreate. Work done on other threads, such as HTTP
 * replies and photo writes and reads, is awaited by bounded loops. Each loop sleeps for real time
 * and then runs a short slice of main-looper time, so a test ends instead of hanging.
 */
package history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;
import com.cyvetec.greentest.ui.fragment.home.HistoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import app.camera.CameraController;
import app.screens.DetectionFragment;
import app.server.TokenManager;
import app.ui.fragment.NitratesCaptureFragment;
import app.ui.list.HistoryAdapter;
import backend.BackendServer;
import broadcast.LocalBroadcaster;
import places.PlacesSearchFragment;

/**
 * A nitrates measurement made on the detection screen, and what its bottom buttons do with it:
 * history, sharing, the photo and the place.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryJobsTest {
    /**
     * The controller is kept so that the place test can recreate the activity; main and detection
     * then point at the old instances until they are looked up again.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DetectionFragment detection;

    /**
     * Runs the main-looper tasks that fall due within this span of looper time. Threads outside
     * the looper do not follow that clock, so the waits elsewhere also sleep.
     */
    private static void idle(int millis) {
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Searches depth-first: each fragment is checked, and then its children, before the next
     * sibling is looked at. The first added fragment of the type wins, and null comes back when
     * none is found.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
            // Only added fragments are descended into, so the children of a removed page are never
            // returned.
            T child = fragment.isAdded() ? find(fragment.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    private <T extends Fragment> T find(Class<T> type) {
        return find(main.getSupportFragmentManager(), type);
    }

    /**
     * Gives the list an exact size of 480 by 4000, which is tall enough for every row these tests
     * make to be bound as a child before getChildAt and getChildCount are read.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Home list, first category, its first product: the detection screen. */
    private void openDetection() {
        // setup() takes the activity through create, start, resume and visible. The looper is then
        // idled so that the home list is filled before its first row is clicked.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle(1000);
        laidOut((RecyclerView) main.findViewById(R.id.recycler)).getChildAt(0).performClick();
        idle(2000);
        detection = find(DetectionFragment.class);
    }

    /** One measurement on the detection screen, the tester sending its raw reading. */
    private void measure(String raw) {
        // The same button starts the measurement, is clicked again once the reading has arrived,
        // and afterwards carries the result as its text, which shownValue reads.
        detection.requireView().findViewById(R.id.measure_button).performClick();
        // The action and extra names must be the ones the detection screen listens for. Otherwise
        // the reading is never delivered and the button keeps its old text.
        Intent reading = new Intent("com.cyvetec.greentest.ACTION_NITRATES_MEASURED");
        reading.putExtra("com.cyvetec.greentest.EXTRA_DATA", raw);
        LocalBroadcaster.getInstance(main).send(reading);
        idle(1000);
        detection.requireView().findViewById(R.id.measure_button).performClick();
        idle(1000);
    }

    private String shownValue() {
        return ((TextView) detection.requireView().findViewById(R.id.measure_button)).getText().toString();
    }

    /**
     * Reaches history through the detection screen's own button, and returns the history list
     * already laid out so that its rows can be read at once.
     */
    private RecyclerView openHistory() {
        detection.requireView().findViewById(R.id.history).performClick();
        idle(1000);
        return laidOut(find(HistoryFragment.class).requireView().findViewById(R.id.recycler));
    }

    /** Runs the main looper until the list has rows, for replies that come on OkHttp's threads. */
    private static RecyclerView awaitRows(RecyclerView list) throws InterruptedException {
        // The loop runs at most 200 rounds of 25 ms of sleep plus 10 ms of looper time. It returns
        // even if the list is still empty, and the caller's assertions then fail.
        for (int i = 0; i < 200 && (list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(25);
            idle(10);
        }
        return laidOut(list);
    }

    @Test
    public void historyListsTheMeasurementsColouredAndATapBringsOneBack() {
        openDetection();
        measure("250");
        String first = shownValue();
        measure("20");
        String second = shownValue();

        RecyclerView list = openHistory();
        // There is one row per measurement: 250 and then 20.
        assertEquals(2, list.getChildCount());
        // Both rows, whichever the list puts first (the two share a timestamp's second).
        int firstRow = text(list.getChildAt(0), R.id.value).equals(first) ? 0 : 1;
        TextView firstValue = list.getChildAt(firstRow).findViewById(R.id.value);
        TextView secondValue = list.getChildAt(1 - firstRow).findViewById(R.id.value);
        assertEquals(first, firstValue.getText().toString());
        assertEquals(second, secondValue.getText().toString());
        // The row for 250 is drawn in normal_red and the row for 20 in normal_green, so the colour
        // follows the verdict on the value and not the position of the row.
        assertEquals(main.getColor(R.color.normal_red), firstValue.getCurrentTextColor());
        assertEquals(main.getColor(R.color.normal_green), secondValue.getCurrentTextColor());
        // Tapping the older row puts its value back on the measure button, even though 20 was
        // measured last.
        list.getChildAt(firstRow).performClick();
        idle(2000);
        assertEquals(first, shownValue());
    }

    /** The share button's PNG, from the chooser it offers. */
    private Bitmap sharedPng() throws Exception {
        detection.requireView().findViewById(R.id.share).performClick();
        Intent chooser = null;
        // The chooser is started from other threads once the PNG is written, so the loop polls the
        // started activities for up to 400 rounds.
        for (int i = 0; i < 400 && chooser == null; i++) {
            Thread.sleep(25);
            idle(10);
            chooser = shadowOf(main).getNextStartedActivity();
        }
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is read straight from the top of the cache directory under the URI's last path
        // segment, so the shared file is expected to sit there under that name.
        byte[] file = Files.readAllBytes(new File(main.getCacheDir(), uri.getLastPathSegment()).toPath());
        Bitmap png = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertNotNull(png);
        assertEquals(600, png.getWidth());
        assertEquals(600, png.getHeight());
        // The panel's value badge, left in the square at 0.6 of its height, in the verdict's red.
        assertEquals(main.getColor(R.color.normal_red), png.getPixel(10, 355));
        return png;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void shareRendersThePngWithTheVerdictAndOffersItThroughTheChooser() throws Exception {
        openDetection();
        measure("250");
        // Without a photo the product's own image, Apple's red placeholder, shows right of the panel.
        assertEquals(0xffe53935, sharedPng().getPixel(500, 300));

        // The result's photo, as the camera page keeps it.
        Bitmap photo = Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888);
        // A plain mid-grey fill lets any pixel of the photo be told apart from the red product
        // image.
        photo.eraseColor(0xff808080);
        GreentestApplication.storage.savePhotoAsync(detection.currentResultId(), photo);
        // Polls until loadHistoryPhoto(null, id, 0, 0) returns true, which this test takes to mean
        // that the asynchronous save has finished.
        for (int i = 0; i < 200 && !GreentestApplication.storage.loadHistoryPhoto(null, detection.currentResultId(), 0, 0); i++) {
            Thread.sleep(25);
            idle(10);
        }
        // The same point that was red before now shows the grey photo, so a saved photo takes the
        // place of the product image in the shared PNG.
        assertEquals(0xff808080, sharedPng().getPixel(500, 300));
    }

    /** The stand-in camera's picture is a 100 px square, so the screen is square too. */
    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void aPhotoOnTheCameraPageIsSavedWithTheResultAndShownFromHistory() throws InterruptedException {
        // A camera feature, the camera permission and one back-facing camera are registered so
        // that the capture page can open a camera at all.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        openDetection();
        measure("250");
        // The id is taken now, because currentResultId moves to each new measurement.
        long resultId = detection.currentResultId();
        detection.requireView().findViewById(R.id.camera).performClick();
        idle(1000);
        NitratesCaptureFragment camera = find(NitratesCaptureFragment.class);
        SurfaceView surface = camera.requireView().findViewById(R.id.surfaceView);
        // The SurfaceView's holder is driven by hand: every registered callback gets
        // surfaceCreated and then surfaceChanged with the view's own size, as a real surface would
        // send them.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) org.robolectric.shadow.api.Shadow.extract(surface)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, surface.getWidth(), surface.getHeight());
        }
        // Half a second of looper time lets the picture callback run before the accept button is
        // pressed.
        camera.requireView().findViewById(R.id.take_picture_button).performClick();
        idle(500);
        camera.requireView().findViewById(R.id.accept_picture_button).performClick();
        // The photo is written on a background thread.
        for (int i = 0; i < 200 && !GreentestApplication.storage.loadHistoryPhoto(null, resultId, 0, 0); i++) {
            Thread.sleep(25);
            idle(10);
        }
        // The photo of the first result is now stored under its id.
        assertNotNull(GreentestApplication.storage.getHistoryPhoto(resultId));

        // A later measurement, then the photographed one again from history: its photo shows.
        measure("20");
        long laterId = detection.currentResultId();
        ImageView image = detection.requireView().findViewById(R.id.product_image);
        // The product image bitmap is kept so that the final check can compare by identity and not
        // by pixels.
        Bitmap product = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The history photo replaces the product image only after it has been read, so the loop
        // waits until the shown width equals TARGET_SIZE.
        showFromHistory(resultId);
        // The photo is read on a background thread.
        for (int i = 0; i < 200 && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() != CameraController.TARGET_SIZE; i++) {
            Thread.sleep(25);
            idle(10);
        }
        assertEquals(CameraController.TARGET_SIZE, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        // The later result with a photo of its own from history, then a new measurement: the
        // product's image comes back.
        GreentestApplication.storage.savePhotoAsync(laterId, Bitmap.createBitmap(CameraController.TARGET_SIZE, CameraController.TARGET_SIZE, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200 && !GreentestApplication.storage.loadHistoryPhoto(null, laterId, 0, 0); i++) {
            Thread.sleep(25);
            idle(10);
        }
        Bitmap firstPhoto = ((BitmapDrawable) image.getDrawable()).getBitmap();
        showFromHistory(laterId);
        for (int i = 0; i < 200 && ((BitmapDrawable) image.getDrawable()).getBitmap() == firstPhoto; i++) {
            Thread.sleep(25);
            idle(10);
        }
        // A fresh measurement must drop the history photo. assertSame requires the very bitmap
        // object that was shown before, not just an equal picture.
        measure("20");
        assertSame(product, ((BitmapDrawable) image.getDrawable()).getBitmap());
    }

    /**
     * Clicks every laid-out row whose bound MeasurementResult has this id. When none matches,
     * nothing is clicked and nothing fails here.
     */
    private void showFromHistory(long id) {
        RecyclerView list = openHistory();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((HistoryAdapter.HistoryHolder) list.getChildViewHolder(list.getChildAt(i))).getMeasurementResult().id == id) {
                list.getChildAt(i).performClick();
            }
        }
    }

    @Test
    public void placeSearchListsThePlacesAndATapAttachesOneThatHistoryShows() throws Exception {
        BackendServer server = new BackendServer(0);
        // Points the app's requests at the local server. The finally block stops the server and
        // clears the URL so that later tests do not reach a stopped server.
        TokenManager.serverUrl = server.url();
        try {
            openDetection();
            measure("250");
            detection.requireView().findViewById(R.id.places).performClick();
            idle(1000);
            // A turn of the screen: the system builds the page anew, without its factory.
            controller.recreate();
            // The old activity and fragments are gone after recreate, so all three references are
            // looked up again.
            main = controller.get();
            idle(1000);
            detection = find(DetectionFragment.class);
            PlacesSearchFragment places = find(PlacesSearchFragment.class);
            RecyclerView found = places.requireView().findViewById(R.id.recycler);
            // The measurement has no location: the empty search asks for nothing.
            Thread.sleep(500);
            idle(600);
            assertEquals(0, found.getAdapter().getItemCount());

            ((EditText) places.requireView().findViewById(R.id.search)).setText("market");
            // After the text changes, 600 ms of looper time pass before the wait for the server's
            // reply on other threads begins.
            idle(600);
            awaitRows(found);
            // The rows follow the order of the server's reply.
            assertEquals("Central Market", text(found.getChildAt(0), R.id.text));
            assertEquals("River Market", text(found.getChildAt(1), R.id.text));
            // The tap attaches Central Market to the 250 measurement. The next measurement of 20
            // then has no place.
            found.getChildAt(0).performClick();
            idle(1000);
            measure("20");

            RecyclerView history = openHistory();
            HistoryAdapter adapter = (HistoryAdapter) history.getAdapter();
            // The two rows may come in either order, so placed picks the row whose result has a
            // place, and 1 - placed is the other row.
            int placed = ((HistoryAdapter.HistoryHolder) history.getChildViewHolder(history.getChildAt(0))).getMeasurementResult().place != null ? 0 : 1;
            // The place name is filled in after the row is bound, once its lookup replies, so the
            // loop waits for non-empty text.
            for (int i = 0; i < 200 && text(history.getChildAt(placed), R.id.place).isEmpty(); i++) {
                Thread.sleep(25);
                idle(10);
            }
            assertEquals("Central Market", text(history.getChildAt(placed), R.id.place));

            // Rows recycled for the measurement without a place show none, also where the reply
            // for the place asked before comes after.
            HistoryAdapter.HistoryHolder early = adapter.onCreateViewHolder(history, 0), late = adapter.onCreateViewHolder(history, 0);
            // early starts a lookup for the placed result and is then rebound at once to the
            // result without a place. late stays bound to the placed result.
            adapter.onBindViewHolder(early, placed);
            adapter.onBindViewHolder(early, 1 - placed);
            adapter.onBindViewHolder(late, placed);
            // The early row's reply has no sign of its own once handled, so the wait runs to its bound.
            for (int i = 0; i < 200 && (text(late.itemView, R.id.place).isEmpty() || text(early.itemView, R.id.place).isEmpty()); i++) {
                Thread.sleep(25);
                idle(10);
            }
            assertEquals("Central Market", text(late.itemView, R.id.place));
            // Rebinding to the result without a place must clear the text straight away, since the
            // assertions follow with no wait.
            adapter.onBindViewHolder(late, 1 - placed);
            // early's reply for the placed result arrived during the wait above, yet its text must
            // stay empty.
            assertEquals("", text(early.itemView, R.id.place));
            assertEquals("", text(late.itemView, R.id.place));
        } finally {
            server.stop();
            TokenManager.serverUrl = null;
        }
    }
}
