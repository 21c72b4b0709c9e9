/*
 * Renames MessageDialog's setters for a dialog with a title and a message. setTexts fills both
 * before show. The confirm listener is the positive one and runs after the dialog closes.
 */
package dialog;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import dialogs.MessageDialog;

/**
 * A titled message with one confirm button.
 */
public class FullscreenDialog extends MessageDialog {

    public FullscreenDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setTexts(String title, String message) {
        setTitle(title);
        setMessage(message);
    }

    public void setOnConfirmListener(View.OnClickListener listener) {
        setPositiveListener(listener);
    }
}
