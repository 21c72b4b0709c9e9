/*
 * Shows one status message at a time in a TextSwitcher that slides up from its resting position,
 * and reports the bar's visible height to registered listeners. The setters record five flags, and
 * updateState turns them into a single State by a fixed priority. That state reaches setState only
 * through a delayed Handler message, so it is applied only if nothing newer was requested in the
 * meantime. setState picks the text, then calls showBar or hideBar, which move the switcher by its
 * measured height and notify listeners. The fields enabled, currentState and pendingState are
 * shared by all of these paths and decide whether the bar actually moves.
 */
package com.cyvetec.greentest;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.cyvetec.greentest.ui.view.TrebuchetTextView;

public class BottomMessage {
    /**
     * Latest state asked for by updateState; a delayed message is applied only if its state still
     * equals this field when it arrives.
     */
    private State pendingState;
    private int count = 0;

    public interface HeightListener {
        void onHeightChanged(int height);
    }

    public enum State {
        BT_OFF, DEVICE_DISCONNECTED, BATTERY_LOW, NITRATES_MEASURED, HIDE, DEMO
    }

    private Context context;
    private WindowManager windowManager;
    private boolean deviceDisconnected = false;
    private boolean batteryLow = false;
    private boolean btOff = false;
    private boolean nitratesMeasured = false;
    private boolean enabled = true;
    private boolean demoMode = false;
    private TextSwitcher textSwitcher;
    private State currentState = State.HIDE;
    /**
     * Listeners are keyed by an int priority, so adding with an existing key replaces that
     * listener; SparseArray keeps keys sorted, so dispatch runs from the smallest key up.
     */
    private SparseArray<HeightListener> listeners;
    private Handler handler;

    public BottomMessage(Context context, TextSwitcher textSwitcher) {
        this.context = context;
        this.textSwitcher = textSwitcher;

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        listeners = new SparseArray<>();

        // Each view the switcher creates has a minimum of two lines, so one-line and two-line
        // messages give the bar the same height.
        this.textSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                TextView tv = new TrebuchetTextView(BottomMessage.this.context);
                tv.setGravity(Gravity.CENTER);
                tv.setTextColor(BottomMessage.this.context.getResources().getColor(R.color.normal_yellow));
                tv.setTextSize(16.0f);
                tv.setMinLines(2);
                return tv;
            }
        });

        Animation in = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        Animation out = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);

        this.textSwitcher.setInAnimation(in);
        this.textSwitcher.setOutAnimation(out);

        // Loads the disconnected text while currentState is still HIDE; the bar is not translated
        // here, so the text stays out of view until a state shows it.
        setText(context.getResources().getString(R.string.minig_not_conected));
        
        // A no-argument Handler posts to the looper of the constructing thread. If updateState
        // asks for A and then B within 500 ms, A's message arrives while pendingState is B and is
        // ignored.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.obj.equals(pendingState)) {
                    setState(pendingState, true);
                }
            }
        };
    }

    /**
     * Picks the first true flag in the order demo, BT off, disconnected, nitrates measured,
     * battery low; for example, with btOff and batteryLow both true it schedules BT_OFF, and with
     * no flag set it schedules HIDE.
     */
    private void updateState()
    {
        if (demoMode || btOff || deviceDisconnected || nitratesMeasured || batteryLow) {
            if (demoMode)
                scheduleState(State.DEMO);
            else if (btOff)
                scheduleState(State.BT_OFF);
            else if (deviceDisconnected)
                scheduleState(State.DEVICE_DISCONNECTED);
            else if (nitratesMeasured)
                scheduleState(State.NITRATES_MEASURED);
            else if (batteryLow)
                scheduleState(State.BATTERY_LOW);
        }
        else
            scheduleState(State.HIDE);

        // Runs after scheduling, so this call still shows BT_OFF or DEVICE_DISCONNECTED; the two
        // weaker flags are cleared so they do not come back once the connection returns.
        if (btOff || deviceDisconnected) {
            nitratesMeasured = false;
            batteryLow = false;
        }
    }

    /**
     * States are applied 500 ms later to debounce quick flag changes. A state equal to the current
     * one schedules nothing, but still drops a pending one.
     */
    private void scheduleState(State state)
    {
        pendingState = state;
        if (state == currentState)
            return;

        // Earlier delayed messages stay queued; handleMessage drops them because their state no
        // longer matches pendingState.
        Message msg = new Message();
        msg.obj = state;
        handler.sendMessageDelayed(msg, 500);
    }

    public void addListener(int priority, HeightListener listener) {
        listeners.put(priority, listener);
        // A listener added late is told the current height at once instead of waiting for the next
        // change.
        dispatchCurrentHeight();
    }

    public void removeListener(int priority) {
        listeners.delete(priority);
    }

    public void setEnabled(boolean enabled) {
        if (this.enabled == enabled)
            return;

        this.enabled = enabled;
        // Only moves the bar while a message is showing; currentState is left unchanged, so
        // re-enabling shows the same message again.
        if (currentState != State.HIDE) {
            if (enabled)
                showBar(true);
            else
                hideBar(true);
        }
    }

    public State getState() {
        return currentState;
    }

    public void hideBar(boolean animated)
    {
        // The animated path reports the negated translationY on each frame, so listeners follow
        // the bar down to 0. This method does not check enabled.
        if (animated) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(textSwitcher, "translationY", 0);
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    dispatchHeight((int) -textSwitcher.getTranslationY());
                }
            });
            animation.start();
        } else {
            textSwitcher.setTranslationY(0);
            dispatchHeight(0);
        }
    }

    public void setBatteryLow(boolean batteryLow)
    {
        this.batteryLow = batteryLow;
        updateState();
    }

    public void setBtOff(boolean btOff)
    {
        this.btOff = btOff;
        updateState();
    }

    public void setCurrentText(String text) {
        textSwitcher.setCurrentText(text);
    }

    public void setDemoMode(boolean on)
    {
        demoMode = on;
        updateState();
    }

    public void setDeviceDisconnected(boolean deviceDisconnected)
    {
        this.deviceDisconnected = deviceDisconnected;
        updateState();
    }

    public void setNitratesMeasured(boolean nitratesMeasured)
    {
        this.nitratesMeasured = nitratesMeasured;
        updateState();
    }

    public void setState(State state, boolean animated) {
        if (state == currentState)
            return;

        // HIDE keeps the empty string, so hiding clears the text.
        String text = "";
        switch (state)
        {
            case HIDE:
                break;
            case DEMO:
                text = context.getResources().getString(R.string.demo_mode_message);
                break;
            case BT_OFF:
                text = context.getResources().getString(R.string.bt_turn_on_message);
                break;
            case BATTERY_LOW:
                text = context.getResources().getString(R.string.device_battery_low_message);
                break;
            case DEVICE_DISCONNECTED:
                text = context.getResources().getString(R.string.minig_not_conected);
                break;
            case NITRATES_MEASURED:
                text = context.getResources().getString(R.string.new_measurement_message);
                break;
        }

        // Text fades only when a message was already visible; coming from HIDE it is swapped
        // instantly so the bar slides in with the new text already in place.
        if (animated && currentState != State.HIDE)
            setText(text);
        else
            setCurrentText(text);

        // Any change other than visible-to-HIDE calls showBar, including one message replacing
        // another, so the bar is re-measured for the new text.
        if (currentState != State.HIDE && state == State.HIDE)
            hideBar(animated);
        else
            showBar(animated);

        // Updated last, because the checks above compare against the previous state.
        currentState = state;
    }

    public void setText(String text) {
        textSwitcher.setText(text);
    }

    public void showBar(boolean animated) {
        // When disabled, nothing moves and listeners are not notified.
        if (!enabled)
            return;

        // we should force textswitcher to recalculate its size
        // because setCurrentText() does not adjust height of a view
        textSwitcher.measure(View.MeasureSpec.makeMeasureSpec(textSwitcher.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        // Moves the bar up by its full measured height; for example, a measured height of 96 px
        // gives translationY -96, and listeners receive 96.
        float dest = -textSwitcher.getMeasuredHeight();
        if (animated) {
            ObjectAnimator animation = ObjectAnimator.ofFloat(textSwitcher, "translationY", dest);
            animation.start();
        } else {
            textSwitcher.setTranslationY(dest);
        }
        // The final height is sent once, right away, even when animated, unlike hideBar, which
        // reports on every frame.
        dispatchHeight((int) -dest);
    }

    public void dispatchCurrentHeight() {
        // Uses the height from the last measure in showBar, or 0 while HIDE is the current state.
        for (int i = 0; i < listeners.size(); ++i) {
            int key = listeners.keyAt(i);
            HeightListener listener = listeners.get(key);
            if (currentState == State.HIDE)
                listener.onHeightChanged(0);
            else
                listener.onHeightChanged(textSwitcher.getMeasuredHeight());
        }
    }

    public void dispatchHeight(int height) {
        for (int i = 0; i < listeners.size(); ++i) {
            int key = listeners.keyAt(i);
            listeners.get(key).onHeightChanged(height);
        }
    }
}
