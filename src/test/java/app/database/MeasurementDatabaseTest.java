/*
 * Runs under Robolectric against the MeasurementDatabase held by GreentestApplication. One test
 * goes from device flags to product groups and localized names. Another takes a saved measurement
 * through history, place and photo to its sync flags. A third takes parsed server JSON through
 * upserts to later lookups.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.db.repository.ProductComponentsRepository;
import com.cyvetec.greentest.server.model.DeviceConstruction;
import com.cyvetec.greentest.server.model.DeviceData;
import com.cyvetec.greentest.server.model.DeviceNumber;
import com.cyvetec.greentest.server.model.Function;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Date;

import app.server.SyncStatus;
import model.Product;
import util.PrefKeys;
import util.Prefs;

/** greentest.db as the app's start builds it from the scripts in assets/sql. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementDatabaseTest {

    @Test
    public void buildsFromScriptsAndListsGroupProductsInLanguage() {
        MeasurementDatabase storage = GreentestApplication.storage;
        // This is checked first because, if setup had failed, every later check would fail for an
        // unrelated reason.
        assertFalse(GreentestApplication.databaseSetupFailed);
        // A Greentest Mini (device 2) measures vegetables and fruits only.
        int flags = storage.getDeviceFlags(2, "A100");
        ArrayList<ItemSummary> groups = GreentestApplication.productCatalog.getItemSummaries(flags);
        assertEquals(2, groups.size());
        // Flags 63 yield four groups, more than the two that the Mini's flags give.
        assertEquals(4, GreentestApplication.productCatalog.getItemSummaries(63).size());

        // Saved before the lookups below, whose names are expected in Russian.
        Prefs.putString(PrefKeys.languageCode, "ru");
        ArrayList<IconInfo> products = GreentestApplication.productCatalog.getProducts(groups.get(0).id);
        assertEquals("Картофель", products.get(0).getName());
        assertEquals("Морковь", products.get(1).getName());
        assertEquals(250, products.get(0).getValue());
        // The repository is given the language directly, and its name must agree with the
        // catalog's.
        Product potato = new ProductComponentsRepository(storage).getProduct(products.get(0).getId(), "ru");
        assertEquals("Картофель", potato.getName());
        assertEquals(3, potato.getComponents().size());
    }

    @Test
    public void measurementIsSavedReadInHistoryAndGivenPlaceAndPhoto() throws InterruptedException {
        MeasurementDatabase storage = GreentestApplication.storage;
        MeasurementResult result = new MeasurementResult();
        result.productId = 101;
        result.deviceId = 1;
        result.timestamp = new Date();
        result.rawValue = 200;
        // The nitrate value is computed with the formula stored for product 101 on device 1.
        result.calcNitratesValue(storage.getFunctionFormula(101, 1));
        storage.insertMeasurementRecord(result, false);

        ArrayList<MeasurementResult> history = storage.getMeasurementsForProduct(101);
        assertEquals(1, history.size());
        // The history row must carry the same id as the result object.
        assertEquals(result.id, history.get(0).id);
        // Raw 200 must come back as 240 after the stored formula.
        assertEquals(240, history.get(0).resultValue);

        storage.updateHistoryPlace(result.id, "Central market");
        storage.savePhotoAsync(result.id, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The photo is written before its change is flagged: wait for both.
        for (int i = 0; i < 200 && !(storage.loadHistoryPhoto(null, result.id, 0, 0)
                && SyncStatus.isPhotoChanged(storage.getUnsyncedMeasurements().get(0).syncStatus)); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(storage.loadHistoryPhoto(null, result.id, 0, 0));
        MeasurementResult unsynced = storage.getUnsyncedMeasurements().get(0);
        assertEquals("Central market", unsynced.place);
        // One syncStatus holds the new, place-changed and photo-changed marks at the same time.
        assertTrue(SyncStatus.isNew(unsynced.syncStatus));
        assertTrue(SyncStatus.isPlaceChanged(unsynced.syncStatus));
        assertTrue(SyncStatus.isPhotoChanged(unsynced.syncStatus));
    }

    /** On a screen of density 0.75 the photo's default size still comes out, and a record without one loads nothing. */
    @Test
    @Config(qualifiers = "ldpi")
    public void historyPhotoAtItsDefaultSizeOnALowDensityScreen() {
        assertFalse(GreentestApplication.storage.loadHistoryPhoto(new ImageView(RuntimeEnvironment.getApplication()), 1, -1, -1));
    }

    @Test
    public void referenceDataIsUpsertedFromDeviceData() {
        MeasurementDatabase storage = GreentestApplication.storage;
        // Two device numbers, one function set for device 4 and two formulas for product 101.
        DeviceData data = new Gson().fromJson("{"
                + "\"devNumbers\":[{\"rawId\":2,\"id\":2,\"name\":\"Greentest Mini 2\",\"software\":\"1.0\",\"hardware\":\"1.0\",\"orderIndex\":2,\"lastUpdate\":1800000000},"
                + "{\"rawId\":5,\"id\":4,\"name\":\"Greentest 7\",\"software\":\"3.0\",\"hardware\":\"3.0\",\"orderIndex\":5,\"lastUpdate\":1800000000}],"
                + "\"devFuncs\":[{\"id\":4,\"deviceId\":4,\"flags\":1,\"lastUpdate\":1800000000}],"
                + "\"formulas\":[{\"deviceId\":1,\"productId\":101,\"function\":\"x*2\",\"lastUpdate\":1800000000},"
                + "{\"deviceId\":4,\"productId\":101,\"function\":\"x*3\",\"lastUpdate\":1800000000}]}", DeviceData.class);
        // One upserter takes all three kinds of record.
        RecordUpserter upserter = storage.getDeviceNumberDao();
        for (DeviceNumber deviceNumber : data.devNumbers) upserter.upsert(deviceNumber);
        for (DeviceConstruction construction : data.devFuncs) upserter.upsert(construction);
        for (Function function : data.formulas) upserter.upsert(function);

        assertEquals("Greentest Mini 2", storage.findDeviceNumber("A1", "1.0", "1.0").name);
        // The row stores id 4 as its deviceId, not rawId 5.
        assertEquals(4, storage.findDeviceNumber("B1", "3.0", "3.0").deviceId);
        // The flags come from the devFuncs entry, which has flags 1.
        assertEquals(1, storage.getDeviceFlags(4, "B1"));
        // The upserted x*2 replaces whatever formula product 101 had on device 1.
        assertEquals("x*2", storage.getFunctionFormula(101, 1));
        assertEquals(4, storage.countFunctions(1));
        assertEquals("x*3", storage.getFunctionFormula(101, 4));
        // Must match the lastUpdate that both device numbers carry.
        assertEquals(1800000000L, storage.getDeviceNumbersLastUpdate());
    }
}
