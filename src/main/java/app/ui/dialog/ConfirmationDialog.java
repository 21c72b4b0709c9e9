/*
 * A MessageDialog with a title, a message, and confirm and cancel buttons; the confirm action
 * comes from the caller's listener.
 */
package app.ui.dialog;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;

import com.cyvetec.greentest.R;

import dialogs.MessageDialog;

/**
 * A titled question with confirm and cancel buttons; cancel only closes it.
 */
public class ConfirmationDialog extends MessageDialog {

    public ConfirmationDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setContent(String title, String message) {
        setTitle(title);
        setMessage(message);
    }

    /**
     * Only the confirm button gets a caller action. No negative listener is set here.
     */
    public void setOnConfirm(View.OnClickListener listener) {
        setPositiveListener(listener);
    }

    /**
     * Sets both button labels before layoutButtons, so the buttons are laid out with their final
     * text.
     */
    public void setup() {
        setPositiveText(R.string.confirm);
        setNegativeText(R.string.cancel);
        layoutButtons();
    }
}
