/*
 * Single callback fired when a view is tapped, separate from ViewHandler's click callback.
 */
package app.ui.view;

import android.view.View;

public interface ViewTapListener {

    void onViewTapped(View view);
}
