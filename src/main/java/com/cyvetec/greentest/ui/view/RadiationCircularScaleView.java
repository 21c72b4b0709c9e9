/*
 * A CircularScaleView whose circle takes each zone's circle color and whose animated highlight and
 * glow colors sweep through the zones' scale colors. onBuildAnimation adds the color animators to
 * the builder it is given, and their update listeners write highlightColor and glowColor and then
 * redraw.
 */
package com.cyvetec.greentest.ui.view;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

public class RadiationCircularScaleView extends CircularScaleView {
    @ColorInt
    int transparentColor;

    public RadiationCircularScaleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RadiationCircularScaleView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void updateColors() {

    }

    @Override
    protected int zoneColor(Zone zone) {
        // Unboxes the zone's circle entry, so a zone without that key throws a
        // NullPointerException.
        return zone.colors.get("circle");
    }

    private void onHighlightAnimationUpdate(final ValueAnimator _colorAnimation) {
        highlightColor = (int) _colorAnimation.getAnimatedValue();
        invalidate();
    }

    private void onGlowAnimationUpdate(final ValueAnimator _colorAnimation) {
        glowColor = (int) _colorAnimation.getAnimatedValue();
        invalidate();
    }

    @Override
    protected void onBuildAnimation(AnimatorSet.Builder _builder, float _value, ArrayList<Zone> _zones) {
        // Slot 0 holds the current highlight so the sweep starts from what is shown, and each
        // zone's scale color follows in zone order.
        Integer values[] = new Integer[_zones.size() + 1];
        values[0] = highlightColor;
        for (int i = 1; i <= _zones.size(); i++) {
            values[i] = _zones.get(i - 1).colors.get("scale");
        }
        ValueAnimator highlightAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), values);
        highlightAnimation.addUpdateListener(updatedAnimation -> onHighlightAnimationUpdate(updatedAnimation));

        if (_value != currentValue) {
            // Going from or to zero adds a fully transparent step at the start or at the end;
            // since the two values differ, only one side applies and the extra slot is always
            // filled. With two zones, going from 0 to 5 gives [0, highlight, s1, s2].
            if (currentValue == 0 || _value == 0) {
                Integer valuesGlow[] = new Integer[values.length + 1];
                int j = 0;
                if (currentValue == 0) {
                    valuesGlow[j] = 0;
                    j++;
                }
                for (int i = 0; i < values.length; i++) {
                    valuesGlow[j] = values[i];
                    j++;
                }
                if (_value == 0) {
                    valuesGlow[j] = 0;
                }

                // The highlight animator was already built from the earlier array, so only the
                // glow animation gets the extra step.
                values = valuesGlow;
            }

            ValueAnimator glowAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), values);
            glowAnimation.addUpdateListener(updatedAnimation -> onGlowAnimationUpdate(updatedAnimation));
            _builder.with(glowAnimation);
        }

        _builder.with(highlightAnimation);
    }

    @Override
    public void addZone(float _point, HashMap<String, Integer> _colors, String _name) {
        super.addZone(_point, _colors, _name);

        int color = zones.get(0).colors.get("scale");

        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Copies the first zone's scale color with alpha 0; it is recomputed on every addZone but
        // always from zones.get(0).
        transparentColor = Color.argb(0, red, green, blue);
    }

    @ColorInt
    public int getScaleColor() {
        return currentZone.colors.get("scale");
    }
}
