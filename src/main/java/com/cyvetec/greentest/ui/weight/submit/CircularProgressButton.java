/*
 * Draws itself through one GradientDrawable background and one stroke Paint. applyState maps the
 * progress value to text, background colour and an optional spinner. onDraw paints the arc
 * whenever progress lies strictly between 0 and 100. Setters that touch the current state go
 * through applyState or setText. drawableStateChanged picks the colour again for pressed or
 * focused states whenever the button is not measuring.
 */
package com.cyvetec.greentest.ui.weight.submit;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.cyvetec.greentest.R;

/**
 * A rounded button with a progress value: 0 is idle and shows the idle text (the XML text), 1 to
 * 99 is measuring and shows a spinning arc in indeterminate mode, 100 is complete and shows the
 * complete text in the complete colors, -1 is an error, and -2 holds a result that is not shown
 * yet. setProgress fades the colors into the new state; setProgressInstant applies it at once.
 */
public class CircularProgressButton extends AppCompatButton {
    public static final int IDLE_STATE_PROGRESS = 0;
    public static final int ERROR_STATE_PROGRESS = -1;
    /**
     * Shows the held text but uses the complete colours, because colorsOfState groups this value
     * with success.
     */
    public static final int HELD_STATE_PROGRESS = -2;
    public static final int SUCCESS_STATE_PROGRESS = 100;

    private final GradientDrawable background = new GradientDrawable();
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    private ColorStateList idleColorState;
    private ColorStateList completeColorState;
    private ColorStateList errorColorState;
    private String idleText;
    private String completeText = "";
    private String errorText = "";
    private boolean indeterminateProgressMode;
    /**
     * Only 0, 100, -1 and -2 have their own text, and 1 to 99 count as measuring. Values above 100
     * or below -2 fall through to the idle text and colours.
     */
    private int progress = IDLE_STATE_PROGRESS;
    /**
     * Start angle of the arc in degrees, which the spinner moves from 0 to 360 once per second.
     */
    private float arcStart;
    private ValueAnimator colorAnimator;
    private ValueAnimator spinner;

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        idleText = getText().toString();
        idleColorState = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.colorPrimary));
        completeColorState = ContextCompat.getColorStateList(context, R.color.complete_state_selector_green);
        errorColorState = ContextCompat.getColorStateList(context, R.color.complete_state_selector_red);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(getCurrentTextColor());
        // A 4 dp stroke, for example 8 pixels at density 2. onDraw also uses this width as the
        // arc's inset.
        arcPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        setBackground(background);
        applyState(false);
    }

    public void setIndeterminateProgressMode(boolean indeterminateProgressMode) {
        this.indeterminateProgressMode = indeterminateProgressMode;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        applyState(true);
    }

    public void setProgressInstant(int progress) {
        this.progress = progress;
        applyState(false);
    }

    public String getCompleteText() {
        return completeText;
    }

    public void setCompleteText(String completeText) {
        this.completeText = completeText;
        // Only the visible text changes here. In other states the new text appears when progress
        // next reaches 100.
        if (progress == SUCCESS_STATE_PROGRESS) {
            setText(completeText);
        }
    }

    public void setIdleText(String idleText) {
        this.idleText = idleText;
        if (progress == IDLE_STATE_PROGRESS) {
            setText(idleText);
        }
    }

    public void setCompleteColorState(ColorStateList completeColorState) {
        this.completeColorState = completeColorState;
        if (progress == SUCCESS_STATE_PROGRESS) {
            applyState(false);
        }
    }

    private boolean isMeasuring() {
        return progress > IDLE_STATE_PROGRESS && progress < SUCCESS_STATE_PROGRESS;
    }

    private ColorStateList colorsOfState() {
        if (progress == SUCCESS_STATE_PROGRESS || progress == HELD_STATE_PROGRESS) {
            return completeColorState;
        } else if (progress == ERROR_STATE_PROGRESS) {
            return errorColorState;
        }
        return idleColorState;
    }

    private void applyState(boolean animated) {
        if (progress == SUCCESS_STATE_PROGRESS) {
            setText(completeText);
        } else if (progress == ERROR_STATE_PROGRESS) {
            setText(errorText);
        } else if (progress == HELD_STATE_PROGRESS) {
            setText(R.string.measure_button_held);
        } else if (isMeasuring()) {
            setText("");
        } else {
            setText(idleText);
        }

        // While measuring, the target is 0, which is fully transparent, so only the arc shows.
        // Otherwise the target is the list's colour for the current pressed or focused state,
        // falling back to its default.
        int to = isMeasuring() ? 0 : colorsOfState().getColorForState(getDrawableState(), colorsOfState().getDefaultColor());
        if (colorAnimator != null) {
            // Cancelling a running fade first stops its update listener from overwriting the new
            // colour.
            colorAnimator.cancel();
        }
        // The fade starts from the current default colour. With no colour set yet, from equals to,
        // so the colour is set without a fade.
        Integer from = background.getColor() != null ? background.getColor().getDefaultColor() : to;
        if (animated && from != to) {
            colorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), from, to);
            colorAnimator.setDuration(300);
            colorAnimator.addUpdateListener(a -> background.setColor((Integer) a.getAnimatedValue()));
            colorAnimator.start();
        } else {
            background.setColor(to);
        }

        if (isMeasuring() && indeterminateProgressMode) {
            // The spinner is created only once. Further setProgress calls in the measuring range
            // leave it running, and arcStart keeps moving.
            if (spinner == null) {
                spinner = ValueAnimator.ofFloat(0f, 360f);
                spinner.setDuration(1000);
                spinner.setRepeatCount(ValueAnimator.INFINITE);
                spinner.setInterpolator(new LinearInterpolator());
                spinner.addUpdateListener(a -> {
                    arcStart = (Float) a.getAnimatedValue();
                    invalidate();
                });
                spinner.start();
            }
        } else if (spinner != null) {
            spinner.cancel();
            // Set to null so that the next measuring state starts a fresh spinner.
            spinner = null;
        }
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Field assignments run only after the superclass constructor returns, so idleColorState
        // is still null during that construction. This check skips any call made before the
        // background and the colour lists exist.
        if (idleColorState != null && !isMeasuring()) {
            background.setColor(colorsOfState().getColorForState(getDrawableState(), colorsOfState().getDefaultColor()));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Using half the height as the corner radius gives a pill shape, for example radius 40 at
        // a height of 80 pixels.
        background.setCornerRadius(h / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isMeasuring()) {
            float inset = arcPaint.getStrokeWidth();
            // The stroke width is subtracted so the stroke stays inside the view. For example,
            // height 96 and stroke 8 give radius 40 and an 80-pixel square centred horizontally.
            float radius = getHeight() / 2f - inset;
            arcBounds.set(getWidth() / 2f - radius, inset, getWidth() / 2f + radius, getHeight() - inset);
            // Indeterminate mode draws a fixed 90 degree arc that rotates. Otherwise the sweep
            // grows with progress, so 50 gives 180 degrees, starting from arcStart, which stays 0
            // unless a spinner has moved it.
            canvas.drawArc(arcBounds, arcStart, indeterminateProgressMode ? 90f : 3.6f * progress, false, arcPaint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animator so that it no longer invalidates a detached view. Only a
        // later applyState in the measuring range starts it again.
        if (spinner != null) {
            spinner.cancel();
            spinner = null;
        }
        super.onDetachedFromWindow();
    }
}
