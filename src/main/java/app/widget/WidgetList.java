/*
 * ConstraintWidget that owns an ordered list of child widgets and moves children between such
 * lists. add takes a widget out of its previous parent list, which resets it, and then re-parents
 * it here. reset drops all children, resetSolverVariables passes on to each child, and updateAll
 * walks nested lists recursively.
 */
package app.widget;

import androidx.constraintlayout.solver.Cache;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;

import java.util.ArrayList;

public class WidgetList extends ConstraintWidget {
    public ArrayList<ConstraintWidget> widgets = new ArrayList<>();

    public void add(ConstraintWidget widget) {
        // The widget is appended before the old parent removes it. Re-adding a widget to this same
        // list therefore removes the earlier entry and leaves it at the end, after a reset.
        widgets.add(widget);
        if (widget.getParent() != null) {
            // Any existing parent is assumed to be a WidgetList; any other parent type makes this
            // cast throw ClassCastException.
            WidgetList list = (WidgetList) widget.getParent();
            list.remove(widget);
        }
        // The parent is set last, after the previous list has removed the widget and run reset on it.
        widget.setParent(this);
    }

    public ArrayList<ConstraintWidget> getChildren() {
        return widgets;
    }

    public void updateAll() {
        if (widgets == null) {
            return;
        }
        int size = widgets.size();
        for (int i = 0; i < size; i++) {
            ConstraintWidget widget = widgets.get(i);
            if (widget instanceof WidgetList) {
                WidgetList list = (WidgetList) widget;
                list.updateAll();
            }
        }
    }

    public void remove(ConstraintWidget widget) {
        widgets.remove(widget);
        // Resetting a nested WidgetList child also clears that child's own list.
        widget.reset();
    }

    public void removeAll() {
        // Unlike remove, children here are neither reset nor re-parented.
        widgets.clear();
    }

    @Override
    public void reset() {
        widgets.clear();
        super.reset();
    }

    @Override
    public void resetSolverVariables(Cache widgetLayout) {
        // This widget's own resetSolverVariables runs before its children's.
        super.resetSolverVariables(widgetLayout);
        int size = widgets.size();
        for (int i = 0; i < size; i++) {
            ConstraintWidget widget = widgets.get(i);
            widget.resetSolverVariables(widgetLayout);
        }
    }

}
