/*
 * No-op ViewHandler that subclasses extend to override only the callbacks they need.
 */
package app.ui.view;

import android.view.View;

public class ViewHandlerAdapter implements ViewHandler {
    @Override
    public void onViewShown(View view) {
    }

    @Override
    public void onViewHidden(View view) {
    }

    @Override
    public void onViewClicked(View view) {
    }
}
