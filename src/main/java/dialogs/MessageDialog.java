/*
 * Keeps every text, size and listener in fields, and onCreate copies them onto the layout's views
 * on the first show. Setters called after that no longer reach the screen.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.cyvetec.greentest.R;

/**
 * Full-screen message with an optional title, a positive button and, after layoutButtons, a
 * negative one. Every button closes the dialog before its listener runs. Texts are set before
 * show(), which creates the views.
 */
public class MessageDialog extends Dialog {
    private CharSequence title;
    private CharSequence message;
    /**
     * The default 0 keeps the layout's own size; a positive value is applied in sp.
     */
    private float messageTextSize;
    private int positiveText = R.string.ok;
    /**
     * The negative text is set even in one-button mode, where that button stays hidden.
     */
    private int negativeText = R.string.cancel;
    private boolean twoButtons;
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    public MessageDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Replaces Dialog's title handling without calling super, so the text goes only to the
     * layout's title view and never to the window title.
     */
    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
    }

    public void setMessageTextSize(float size) {
        messageTextSize = size;
    }

    public void setPositiveText(@StringRes int text) {
        positiveText = text;
    }

    public void setNegativeText(@StringRes int text) {
        negativeText = text;
    }

    public void setPositiveListener(View.OnClickListener listener) {
        positiveListener = listener;
    }

    public void setNegativeListener(View.OnClickListener listener) {
        negativeListener = listener;
    }

    /**
     * Lays the buttons out as a pair, so the negative button shows beside the positive one.
     */
    public void layoutButtons() {
        twoButtons = true;
    }

    private void onButtonClicked(View.OnClickListener listener, View v) {
        // Dismissing first means that a listener which shows another dialog or finishes the
        // activity runs after this dialog is gone.
        dismiss();
        if (listener != null) {
            listener.onClick(v);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_message_dialog);
        TextView titleView = findViewById(R.id.title);
        // Without a title, the title view keeps the visibility the layout gives it.
        if (title != null) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        TextView messageView = findViewById(R.id.message);
        messageView.setText(message);
        if (messageTextSize > 0) {
            messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, messageTextSize);
        }
        Button positive = findViewById(R.id.positive);
        positive.setText(positiveText);
        positive.setOnClickListener(v -> onButtonClicked(positiveListener, v));
        Button negative = findViewById(R.id.negative);
        negative.setText(negativeText);
        negative.setOnClickListener(v -> onButtonClicked(negativeListener, v));
        // Hidden unless layoutButtons was called before show.
        negative.setVisibility(twoButtons ? View.VISIBLE : View.GONE);
    }
}
