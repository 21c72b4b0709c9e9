/*
 * Checks, under Robolectric, that the bottom bar of the inflated radiation layout follows
 * MeasureController through the MeasureViewModel they share. The controller is fed results and
 * pause toggles, executePendingBindings pushes the changes to the views, and then the location
 * button's enabled flag and tint are read. A click on that button must reach the first callback
 * given to the view model.
 */
package app.measure;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.databinding.DataBindingUtil;

import com.cyvetec.greentest.MeasurementResult;
import com.cyvetec.greentest.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import kotlin.Unit;
import ui.binding.FragmentRadiationBinding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The bottom panel of a measuring screen, bound through DataBindingUtil: its buttons follow
 * MeasureController's rules and hand their clicks to the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MeasurePanelBindingTest {
    /**
     * Counts calls of the first MeasureViewModel callback, so that one performClick on the
     * location button must raise it to exactly 1.
     */
    private int locationClicks;

    /**
     * Sets the raw and final values to the same number; the test passes 42 for a good reading and
     * -1 for a read error.
     */
    private static MeasurementResult result(long raw) {
        MeasurementResult result = new MeasurementResult();
        result.rawValue = raw;
        result.resultValue = raw;
        result.timestamp = new Date();
        return result;
    }

    @Test
    public void panelFollowsPauseAndErrors() {
        // The two ints are the tints the test compares against: the first for an enabled location
        // button, the second for a disabled one. The other three callbacks do nothing.
        MeasureViewModel viewModel = new MeasureViewModel(0xffffffff, 0xff777777,
                () -> { locationClicks++; return Unit.INSTANCE; },
                () -> Unit.INSTANCE, () -> Unit.INSTANCE, () -> Unit.INSTANCE);
        MeasureController controller = new MeasureController(viewModel);
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        FragmentRadiationBinding binding = DataBindingUtil.inflate(
                LayoutInflater.from(parent.getContext()), R.layout.fragment_radiation, parent, false);
        binding.setViewModel(viewModel);
        // Bindings are applied lazily, so without this flush the views would still show the
        // layout's own values.
        binding.executePendingBindings();
        // The panel's first include is the location button, the second the history button.
        ViewGroup row = (ViewGroup) ((ViewGroup) binding.getRoot().findViewById(R.id.bottom_bar)).getChildAt(0);
        ImageView location = (ImageView) row.getChildAt(0);
        ImageView history = (ImageView) row.getChildAt(1);

        assertTrue(history.isEnabled());
        assertFalse(location.isEnabled());
        assertEquals(0xff777777, location.getImageTintList().getDefaultColor());

        // After a good result and a pause, the location button must be enabled and take the first
        // tint passed to the view model.
        controller.handleResult(result(42));
        controller.togglePause(true);
        binding.executePendingBindings();
        assertTrue(location.isEnabled());
        assertEquals(0xffffffff, location.getImageTintList().getDefaultColor());
        location.performClick();
        assertEquals(1, locationClicks);

        // A read error locks the measure until a good result comes.
        controller.handleResult(result(-1));
        binding.executePendingBindings();
        assertFalse(location.isEnabled());
    }
}
