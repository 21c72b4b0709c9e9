/*
 * Tests ComponentsFragment, which shows a product's components as children of a FlutterView that
 * are read here as TextViews, and the components button on DetectionFragment that opens it. One
 * test opens the fragment directly for product 101 through HomeFragment.showFragment. The other
 * walks from the home list through DetailPagerFragment to DetectionFragment. The helpers force
 * measure and layout on RecyclerViews so their rows exist, and after every step they advance the
 * main looper two seconds so transactions and delayed posts finish.
 */
package components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.screens.DetailPagerFragment;
import app.screens.DetectionFragment;
import io.flutter.embedding.android.FlutterView;
import ui.home.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class ComponentsFragmentTest {

    private static void idle() {
        // Advances fake time by two seconds instead of only idling, so posts delayed within that
        // span also run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static View row(RecyclerView list, int position) {
        // Without a measure and layout pass at 480 by 4000 the RecyclerView creates no child rows,
        // and getChildAt would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.getChildAt(position);
    }

    /** Opens the detection screen of the first category's product at the position (Carrot, Potato), through the home and product lists. */
    private static View detectionButton(MainActivity main, int position) {
        DetailPagerFragment pager = main.findFragment(DetailPagerFragment.class);
        // Reuses the product pager when it is already shown, as after the back press in the second
        // test; otherwise it opens the pager from row 0 of the home list.
        if (pager == null) {
            row(main.findViewById(R.id.recycler), 0).performClick();
            idle();
            pager = main.findFragment(DetailPagerFragment.class);
        }
        row(pager.getView().findViewById(R.id.mrecy), position).performClick();
        idle();
        // Returns the components button, not the screen, so callers can check its visibility and
        // click it.
        return main.findFragment(DetectionFragment.class).requireView().findViewById(R.id.components);
    }

    /** Potato (101) has three components in the shipped data; the screen lists each with value and unit. */
    @Test
    public void showsProductNameAndComponents() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findFragment(HomeFragment.class).showFragment(ComponentsFragment.Factory.newInstance(101), 0);
        shadowOf(Looper.getMainLooper()).idle();

        FlutterView view = activity.findViewById(R.id.flutter_view);
        StringBuilder shown = new StringBuilder();
        // A newline after each child's text gives one line per child: the product name first, then
        // each component's name, value, unit, colour and value again.
        for (int i = 0; i < view.getChildCount(); i++) {
            shown.append(((TextView) view.getChildAt(i)).getText()).append('\n');
        }
        assertEquals("Potato\nVitamin C  19.7  mg  #FFB300  19.7\nPotassium  425.0  mg  #7CB342  425.0\nFibre  2.2  g  #6D4C41  2.2\n",
                shown.toString());
    }

    /** Carrot's detection screen has no components button; Potato's shows it, and it opens Potato's components. */
    @Test
    public void detectionButtonOpensComponentsOnlyWhenThereAreSome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Carrot, at position 0, has no components, so its button is gone.
        assertEquals(View.GONE, detectionButton(main, 0).getVisibility());
        // Going back returns to the product pager, which the helper reuses for the second product.
        main.onBackPressed();
        idle();

        View button = detectionButton(main, 1);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        idle();
        FlutterView view = main.findViewById(R.id.flutter_view);
        // Four children: the product name plus Potato's three components.
        assertEquals(4, view.getChildCount());
        assertEquals("Potato", ((TextView) view.getChildAt(0)).getText().toString());
        assertEquals("Vitamin C  19.7  mg  #FFB300  19.7", ((TextView) view.getChildAt(1)).getText().toString());
    }
}
