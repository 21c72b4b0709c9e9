package app.widget;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.solver.widgets.analyzer.Grouping;
import androidx.constraintlayout.solver.widgets.analyzer.WidgetGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * A widget that holds references to other widgets in a growable array.
 */
public class WidgetCollection extends ConstraintWidget implements WidgetContainer {

    public ConstraintWidget[] widgets = new ConstraintWidget[4];
    public int count = 0;

    /**
     * Add a widget to the list, growing the array when it is full.
     * Null and this widget itself are ignored.
     * @param widget
     */
    @Override
    public void add(ConstraintWidget widget) {
        if (widget == this) {
            return;
        }
        if (widget == null) {
            return;
        }
        // Capacity doubles when full, so the fifth add grows the 4 slots to 8.
        if (count + 1 > widgets.length) {
            widgets = Arrays.copyOf(widgets, widgets.length * 2);
        }
        widgets[count] = widget;
        count = count + 1;
    }

    @Override
    public void setMeasurer(ConstraintWidgetContainer measurer) {
    }

    /**
     * Clear all the nodes
     */
    @Override
    public void clear() {
        count = 0;
        // Old slots are nulled so cleared widgets are not held, while the grown capacity is kept.
        Arrays.fill(widgets, null);
    }

    /**
     * Every widget joins defaultGroup before any of them is passed to Grouping.findDependents.
     */
    public void updateWidgets(ArrayList<WidgetGroup> rootGroup, int direction, WidgetGroup defaultGroup){
        for (int i = 0; i < count; i++){
            defaultGroup.add(widgets[i]);
        }

        for (int i = 0; i < count; i++){
            Grouping.findDependents(widgets[i], direction, rootGroup, defaultGroup);
        }
    }

    // Returns the first horizontalGroup (direction HORIZONTAL) or verticalGroup (direction VERTICAL) value that is set, or -1.
    public int findGroup(int direction) {
        if (direction == HORIZONTAL){
            for (int i = 0; i < count; i++){
                if (widgets[i].horizontalGroup != -1){
                    return widgets[i].horizontalGroup;
                }
            }
        }
        if (direction == VERTICAL){
            for (int i = 0; i < count; i++){
                if (widgets[i].verticalGroup != -1){
                    return widgets[i].verticalGroup;
                }
            }
        }
        return -1;
    }

    @Override
    public void copy(ConstraintWidget src, HashMap<ConstraintWidget, ConstraintWidget> map) {
        super.copy(src, map);
        // Throws ClassCastException if src is not a WidgetCollection.
        WidgetCollection container = (WidgetCollection) src;
        // Copying replaces rather than appends. A source widget with no entry in map comes back
        // null and add skips it, so count can end up lower than the source's.
        this.count = 0;
        int n = container.count;
        for (int i = 0; i < n; i++) {
            add(map.get(container.widgets[i]));
        }
    }
}
