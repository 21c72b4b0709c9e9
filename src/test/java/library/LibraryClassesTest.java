/*
 * Small checks of helper classes: SafeIterableMap iteration under removal, SparseArray2
 * compaction, WidgetCollection grouping, DistancePropagation start delays, ThemeColors arithmetic
 * and RectMatrix mapping. Each test builds its own objects, and only the propagation test needs an
 * activity to hold laid-out views.
 */
package library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.analyzer.WidgetGroup;
import androidx.transition.Fade;
import androidx.transition.TransitionValues;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import app.theme.ThemeColors;
import app.transform.RectMatrix;
import app.transition.DistancePropagation;
import app.widget.WidgetCollection;
import internal.collect.SafeIterableMap;
import sparsearrays.SparseArray2;

@RunWith(RobolectricTestRunner.class)
public class LibraryClassesTest {

    @Test
    public void safeIterableMapKeepsIteratingWhileEntriesAreRemoved() {
        SafeIterableMap<String, Integer> map = new SafeIterableMap<>();
        for (String key : new String[] {"a", "b", "c", "d"}) {
            // Each key maps to its offset from 'a', so the values run from 0 to 3.
            map.putIfAbsent(key, key.charAt(0) - 'a');
        }
        List<String> seen = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : map) {
            seen.add(entry.getKey());
            if (entry.getKey().equals("b")) {
                // Removes the current entry and the next one while iterating. The loop must move
                // on to "d", skip "c", and leave 2 entries.
                map.remove("b");
                map.remove("c");
            }
        }
        assertEquals(Arrays.asList("a", "b", "d"), seen);
        assertEquals(2, map.size());
    }

    @Test
    public void sparseArrayCompactsRemovedKeysOnGc() {
        SparseArray2<String> array = new SparseArray2<>();
        array.put(30, "c");
        array.put(10, "a");
        array.put(20, "b");
        // After the removal, size() is 2 and index 1 holds key 30, so removed slots are compacted
        // before sizes and indices are read.
        array.remove(20);
        assertNull(array.get(20));
        assertEquals(2, array.size());
        assertEquals(30, array.keyAt(1));
        assertEquals("c", array.valueAt(1));
        // Adding 20 again keeps the keys sorted, so it lands at index 1, between 10 and 30.
        array.put(20, "b2");
        assertEquals(20, array.keyAt(1));
        assertEquals("{10=a, 20=b2, 30=c}", array.toString());
    }

    @Test
    public void widgetCollectionPutsItsWidgetsInOneGroup() {
        WidgetCollection collection = new WidgetCollection();
        ConstraintWidget first = new ConstraintWidget();
        ConstraintWidget second = new ConstraintWidget();
        collection.add(first);
        // The collection added to itself and the null entry are not counted. The group ends up
        // with only the 2 widgets.
        collection.add(collection);
        collection.add(null);
        collection.add(second);
        WidgetGroup group = new WidgetGroup(ConstraintWidget.HORIZONTAL);
        collection.updateWidgets(new ArrayList<>(), ConstraintWidget.HORIZONTAL, group);
        assertEquals(2, group.size());
        // When no widget has a vertical group the answer is -1. After second.verticalGroup is set
        // to 7, that group is found.
        assertEquals(-1, collection.findGroup(ConstraintWidget.VERTICAL));
        second.verticalGroup = 7;
        assertEquals(7, collection.findGroup(ConstraintWidget.VERTICAL));
    }

    @Test
    public void distancePropagationDelaysTheFartherViewMore() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        View centre = new View(root.getContext());
        View corner = new View(root.getContext());
        root.addView(centre);
        root.addView(corner);
        root.layout(0, 0, 300, 400);
        centre.layout(100, 150, 200, 250);
        corner.layout(0, 0, 100, 100);
        DistancePropagation propagation = new DistancePropagation();
        Fade fade = new Fade();
        // The root's diagonal is 500 and the corner view is 180 from its centre: 300 / 3 * 0.36.
        assertEquals(0, propagation.getStartDelay(root, fade, null, capture(propagation, centre)));
        assertEquals(36, propagation.getStartDelay(root, fade, null, capture(propagation, corner)));
    }

    private static TransitionValues capture(DistancePropagation propagation, View view) {
        TransitionValues values = new TransitionValues(view);
        // The propagation records where the view sits into these values, which getStartDelay then
        // measures from.
        propagation.captureValues(values);
        return values;
    }

    @Test
    public void themeColorsScaleAlphaAndBlendOverABackground() {
        // An alpha of 0x80 scaled by 128/255 gives 0x40, and the red channels stay unchanged.
        assertEquals(0x40FF0000, ThemeColors.withAlpha(0x80FF0000, 128));
        // Half of white over black gives 127.5 per channel, which is stored as 0x7F.
        assertEquals(0xFF7F7F7F, ThemeColors.blendColorsAlpha(Color.WHITE, Color.BLACK, 0.5f));
    }

    @Test
    public void rectMatrixMapsTheUnitSquareOntoTheRect() {
        // The matrix scales by 100 across and 50 down and then moves by (10, 20), which maps the
        // unit square onto the rectangle.
        Matrix matrix = RectMatrix.fromRect(new Rect(10, 20, 110, 70));
        RectF mapped = new RectF(0, 0, 1, 1);
        matrix.mapRect(mapped);
        assertEquals(new RectF(10, 20, 110, 70), mapped);
    }
}
