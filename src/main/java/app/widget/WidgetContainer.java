package app.widget;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.d_2;

/**
 * A {@link ConstraintWidget} that keeps references to other widgets.
 */
public interface WidgetContainer {
    public void add(ConstraintWidget widget);

    /**
     * Implementations may ignore the measurer, and WidgetCollection does.
     */
    public void setMeasurer(d_2 measurer);

    public void clear();
}
