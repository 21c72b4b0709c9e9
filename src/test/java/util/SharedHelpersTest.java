/*
 * Robolectric tests that the shared helpers agree with each other: a language written through
 * Prefs reads back through FontLoader and PrefKeys.LANGUAGE, a LocalBroadcaster broadcast reaches
 * a receiver registered through another getInstance call, and FontLoader applies a formula to a
 * raw value.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import broadcast.LocalBroadcaster;

@RunWith(RobolectricTestRunner.class)
public class SharedHelpersTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Prefs must be initialised with the application before any get or put, so every test
        // starts here.
        Prefs.init(app);
    }

    @Test
    public void languageSavedBySettingsIsReadByDatabaseAndPlacePanel() {
        // LanguageSettingsFragment saves the choice; MeasurementDatabase asks FontLoader for the
        // strings table code, and PlaceDetailsPanel reads PrefKeys.LANGUAGE.
        Prefs.putString(PrefKeys.languageCode, "ru");

        // Only languageCode was written, so both reads returning "ru" need the two keys to land on
        // the same stored entry.
        assertEquals("ru", FontLoader.getLanguageCode());
        assertEquals("ru", Prefs.getString(PrefKeys.LANGUAGE, "en"));
    }

    @Test
    public void bleManagerBroadcastReachesEngineReceiver() {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getStringExtra("com.cyvetec.greentest.EXTRA_DATA"));
            }
        };
        // Probe and BleEngine register this way; BleManager sends through its own instance.
        LocalBroadcaster.getInstance(app).register(receiver, new IntentFilter("com.cyvetec.greentest.BATTERY"));
        // Registered through the application and sent through its application context; the
        // receiver hears it only if both calls reach the same bus.
        LocalBroadcaster.getInstance(app.getApplicationContext())
                .sendBroadcast(new Intent("com.cyvetec.greentest.BATTERY").putExtra("com.cyvetec.greentest.EXTRA_DATA", "42"));
        // Delivery is not counted on to be synchronous: idling the main looper runs it, and
        // exactly one "42" must arrive.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(List.of("42"), received);
    }

    @Test
    public void formulaOfCalcFunctionsIsAppliedToRawValue() {
        // With x = 150: 0.002*22500 = 45, plus 0.3*150 = 45, minus 3 gives 87; a formula ending in
        // an operator gives -1, and -1 stays -1 through convertValue.
        assertEquals(87, FontLoader.applyFormula(150, "0.002*x^2+0.3*x-3"));
        assertEquals(-1, FontLoader.applyFormula(150, "0.002*x^2+"));
        assertEquals(-1, FontLoader.convertValue(-1, "x"));
    }
}
