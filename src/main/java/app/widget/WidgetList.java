package app.widget;

import androidx.constraintlayout.solver.c_2;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;

import java.util.ArrayList;

public class WidgetList extends ConstraintWidget {
    public ArrayList<ConstraintWidget> widgets = new ArrayList<>();

    public void add(ConstraintWidget widget) {
        widgets.add(widget);
        if (widget.L() != null) {
            // Any existing parent is assumed to be a WidgetList; another type throws
            // ClassCastException.
            WidgetList list = (WidgetList) widget.L();
            list.remove(widget);
        }
        // The parent is set last, after the previous list has removed the widget and run k0 on it.
        widget.Q0(this);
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
                // Recursion only goes into nested WidgetLists; other children are left untouched.
                list.updateAll();
            }
        }
    }

    public void remove(ConstraintWidget widget) {
        widgets.remove(widget);
        widget.k0();
    }

    public void removeAll() {
        widgets.clear();
    }

    @Override
    public void k0() {
        widgets.clear();
        super.k0();
    }

    @Override
    public void n0(c_2 widgetLayout) {
        // This widget's own n0 runs before its children's.
        super.n0(widgetLayout);
        int size = widgets.size();
        for (int i = 0; i < size; i++) {
            ConstraintWidget widget = widgets.get(i);
            widget.n0(widgetLayout);
        }
    }

}
