package components;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.cyvetec.greentest.R;
import com.cyvetec.greentest.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.android.FlutterView;
import ui.home.HomeFragment;

@RunWith(RobolectricTestRunner.class)
public class ComponentsFragmentTest {

    /** Potato (101) has three components in the shipped data; the screen lists each with value and unit. */
    @Test
    public void showsProductNameAndComponents() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findFragment(HomeFragment.class).showFragment(ComponentsFragment.Factory.newInstance(101), 0);
        shadowOf(Looper.getMainLooper()).idle();

        FlutterView view = activity.findViewById(R.id.flutter_view);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < view.getChildCount(); i++) {
            shown.append(((TextView) view.getChildAt(i)).getText()).append('\n');
        }
        assertEquals("Potato\nVitamin C  19.7  mg  #FFB300  19.7\nPotassium  425.0  mg  #7CB342  425.0\nFibre  2.2  g  #6D4C41  2.2\n",
                shown.toString());
    }
}
