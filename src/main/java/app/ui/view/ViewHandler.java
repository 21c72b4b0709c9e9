/*
 * Callbacks a view's owner receives when a view is shown, hidden or clicked.
 */
package app.ui.view;

import android.view.View;

public interface ViewHandler {

    void onViewShown(View view);
    void onViewHidden(View view);
    void onViewClicked(View view);
}
