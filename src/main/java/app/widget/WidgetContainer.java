package app.widget;

import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;

/**
 * A {@link ConstraintWidget} that keeps references to other widgets.
 */
public interface WidgetContainer {
    public void add(ConstraintWidget widget);

    /**
     * Implementations may ignore the measurer, and WidgetCollection does.
     */
    public void setMeasurer(ConstraintWidgetContainer measurer);

    public void clear();
}
