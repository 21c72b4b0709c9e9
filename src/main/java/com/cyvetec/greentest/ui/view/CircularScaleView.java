/*
 * Draws a circular gauge of 120 ticks around a central number and animates it toward each new
 * measurement. Callers run setConfig first, then addZone once for each value range in ascending
 * order, and then setValue. Zones map value ranges onto tick divisions and carry a colour and a
 * result text. setValue finds the target zone, turns the value into a division and runs an 800 ms
 * animator set that moves the division, the shown number and the centre colour, each update
 * calling invalidate. onDraw repaints from those shared fields, and onSizeChanged derives every
 * radius and text size from the view's smaller side.
 */
package com.cyvetec.greentest.ui.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import util.FontLoader;
import util.Logger;
import util.PrefKeys;

import com.cyvetec.greentest.GreentestApplication;
import com.cyvetec.greentest.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class CircularScaleView extends View {

    private final float fullAngle=360f;
    /**
     * 120 ticks at 3 degrees each fill the circle; drawTicks rotates by fullAngle/tickCount and
     * drawZoneTicks by degreesPerDivision, so the two stay aligned only while these values agree.
     */
    private final int tickCount=120;
    private final int degreesPerDivision=3;

    private final int ringWidth=dpToPx(1);

    /**
     * Kept so the next setValue can cancel a running animation; the end listener sets it back to
     * null.
     */
    private AnimatorSet animatorSet;
    protected int centerColor=0;
    /**
     * Tick index from 0 to 119 set by the division animator; every tick up to and including it is
     * drawn highlighted.
     */
    protected int currentDivision=0;
    protected float currentValue=0f;

    private int minSize;
    private int diameter;

    private int tickOuterRadius;
    private int labelRadius;
    private int tickLength;
    private int tickStrokeWidth;
    private int labelTextSize;

    private int valueTextSize;

    private int unitTextSize;

    private int arcRadius;

    private Paint arcPaint;
    private Paint centerPaint;

    protected int baseColor=0;
    protected int highlightColor = 0;
    protected int glowColor = 0;
    protected String curResultText="";
    private String initialText="0";
    /**
     * Number of zones the ring is split into: initPaints sets 5 and the first argument of
     * setConfig replaces it. Each zone takes 120/step divisions.
     */
    private int step;
    private String valueFormat;

    private String unitText;
    /**
     * Value gap between one zone's end and the next zone's start.
     */
    private float zoneSpan;
    /**
     * Above this the readout shows ">" and this value instead of the real one.
     */
    private float maxValue;
    /**
     * End value of the last zone added; setValue and zonesBetween compare and clamp against it.
     */
    protected float totalMax=0;

    protected ArrayList<Zone> zones=new ArrayList<>();

    private Paint glowPaint;
    private Paint textPaint;
    private Paint tickPaint;
    protected Zone currentZone;

    public CircularScaleView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircularScaleView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    /**
     * Result is truncated to int, so 1 dp at density 2.75 gives 2 px.
     */
    private int dpToPx(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    private void drawOuterRing(Canvas canvas) {
        canvas.save();
        canvas.translate(getWidth()/2, getHeight()/2);
        int size = arcRadius;
        RectF rectF=new RectF(-size,-size,size,size);
        canvas.drawArc(rectF,0f,360f, false,arcPaint);

        canvas.restore();
    }

    private void drawCenterDot(Canvas canvas) {
        canvas.save();
        canvas.translate(getWidth()/2, getHeight()/2);
        centerPaint.setColor(centerColor);
        // labelRadius equals arcRadius after onSizeChanged, so the disc fills the white ring
        // exactly.
        canvas.drawCircle(0, 0, labelRadius, centerPaint);

        canvas.restore();
    }

    private void drawGlow(Canvas canvas) {
        // Same RGB as the glow at alpha 0, so the gradient fades from the glow colour at the
        // centre to transparent at the view's edge.
        int endColor= Color.argb(0,
                Color.red(glowColor),
                Color.green(glowColor),
                Color.blue(glowColor));
        RadialGradient radialGradient = new RadialGradient(getWidth()/2, getHeight()/2, diameter/2, glowColor, endColor, Shader.TileMode.MIRROR);
        glowPaint.setShader(radialGradient);
        canvas.drawCircle(getWidth()/2, getHeight()/2, diameter/2, glowPaint);
    }

    private void drawZoneTicks(Canvas canvas) {
        int tickSaveCount = canvas.save();

        canvas.translate(getWidth()/2, getHeight()/2);
        for (Zone zone:zones) {
            canvas.save();
            // Same origin as drawTicks: division 0 sits at the bottom (rotation -180) and each
            // division adds 3 degrees clockwise, so a zone starting at division 24 is marked at
            // -108 degrees.
            float angle=-0.5f*fullAngle+zone.startDivision*degreesPerDivision;
            canvas.rotate(angle);

            int strokeX = 0;
            // The marker starts one tick length beyond the tick ring and runs half a tick length
            // back inward, so it clears even the longest extended tick.
            int strokeY = -tickOuterRadius - tickLength;
            tickPaint.setColor(zone.colors.get("normal"));
            canvas.drawLine(strokeX, strokeY, strokeX, strokeY + tickLength/2, tickPaint);
            // The second stroke covers the zone colour; that colour shows through only where this
            // paint is translucent, as baseColor is while the centre colour has zero alpha.
            tickPaint.setColor(zone.startDivision <= currentDivision ? highlightColor : baseColor);
            canvas.drawLine(strokeX, strokeY, strokeX, strokeY+tickLength/2, tickPaint);
            canvas.restore();
        }

        // draw tick text
        int currentRadius = labelRadius;
        textPaint.setTextSize(labelTextSize);
        // Labels sit at labelRadius plus twice this, which is half the width of "XXX" plus 10 dp,
        // so the gap grows with the label text size.
        int textRadius = (int)textPaint.measureText("XXX")/2+dpToPx(10);
        for (Zone zone:zones) {
            canvas.save();
            // A zone starting at 0 is labelled "0" without the format string.
            String str=zone.startValue!=0f ? String.format(valueFormat, zone.startValue) :"0";
            float textLength = textPaint.measureText(str);
            // ascent is negative, so this is minus half the glyph height; drawing at -textHeight
            // centres the text vertically on the label point.
            float textHeight =(textPaint.descent()+textPaint.ascent())/2;
            float angle = -0.5f*fullAngle+zone.startDivision*degreesPerDivision;
            canvas.rotate(angle);
            canvas.translate(0, -currentRadius - textRadius*2);
            // Turning back after the translation leaves each label upright at its rotated
            // position.
            canvas.rotate(-angle);
            textPaint.setColor(zone.colors.get("normal"));
            canvas.drawText(str, -textLength/2, -textHeight, textPaint);
            textPaint.setColor(zone.startDivision <= currentDivision ? highlightColor : baseColor);
            canvas.drawText(str, -textLength/2, -textHeight, textPaint);
            canvas.restore();
        }
        canvas.restoreToCount(tickSaveCount);
    }

    private void drawValueText(Canvas canvas) {
        canvas.save();
        canvas.translate(getWidth()/2, getHeight()/2);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(valueTextSize);
        // For example, with maxValue 300 and format "%.0f", a value of 350 reads ">300", unless
        // showInternalValues is set, in which case it reads "350".
        String valueText=currentValue>maxValue && !(GreentestApplication.showInternalValues) ? ">"+String.format(valueFormat, maxValue) : String.format(valueFormat, currentValue);
        float textLength = textPaint.measureText(valueText);
        // Positive half height used as the baseline, so the number is centred vertically on the
        // middle of the view.
        float textHeight =-(textPaint.descent()+textPaint.ascent())/2;
        canvas.drawText(valueText, -textLength/2f, textHeight, textPaint);

        textPaint.setTextSize(unitTextSize);
        textLength = textPaint.measureText(unitText);
        // The unit's baseline is below the number's baseline by the unit font's ascent plus 10 dp.
        textHeight =textHeight-textPaint.ascent()+dpToPx(10);
        canvas.drawText(unitText, -textLength/2f, textHeight, textPaint);

        canvas.restore();
    }

    private void drawTicks(Canvas canvas) {
        canvas.save();
        canvas.translate(getWidth()/2, getHeight()/2);
        // Tick 0 starts at the bottom, and each loop pass turns the canvas by 3 degrees.
        canvas.rotate(-180);
        // Near the start fewer ticks can stretch: with currentDivision 2 this gives 3, so the
        // current tick grows by (3*0.1414)^2, about 0.18 tickLength.
        int extendedTicks = currentDivision > 4 ? 5 : currentDivision+1;
        // The extension is ((extendedTicks - distance) * 0.1414)^2 * tickLength. With extendedTicks
        // 5 the current tick grows by 0.5 tickLength and the tick 4 behind by 0.02.
        double extensionStep = Math.sqrt(0.5) / 5.0;

        for (int tick = 0; tick < tickCount; tick++) {
            // colorForTick returns 0, which is fully transparent, for a tick outside every zone.
            tickPaint.setColor(colorForTick(tick));
            canvas.drawLine(0f, -tickOuterRadius, 0f, -tickOuterRadius + tickLength, tickPaint);
            int extraLength = 0;
            if (tick <= currentDivision) {
                tickPaint.setColor(highlightColor);
                // Only the last extendedTicks highlighted ticks grow. The cast truncates, so with
                // tickLength 10 a factor of 0.02 adds nothing.
                if(currentDivision - tick < extendedTicks)
                    extraLength = (int) ((Math.pow((extendedTicks-(currentDivision-tick))*extensionStep, 2))*tickLength);
            } else  {
                tickPaint.setColor(baseColor);
            }
            // The line starts extraLength further out but ends at the same inner point, so only the
            // outer end grows.
            canvas.drawLine(0f, -tickOuterRadius-extraLength, 0, -tickOuterRadius-extraLength+tickLength+extraLength, tickPaint);
            canvas.rotate(fullAngle/ tickCount);
        }
        canvas.restore();
    }

    private int colorForTick(int tick) {
        for (Zone zone:zones
                ) {
            // The first zone in list order that holds the tick gives its colour.
            if (zone.containsDivision(tick)) {
                return zone.colors.get("normal");
            }
        }
        return 0;
    }

    private void onDivisionUpdate(ValueAnimator animation) {
        // Each animator frame stores its value here, and invalidate makes onDraw use it.
        currentDivision = (Integer) animation.getAnimatedValue();
        invalidate();
    }

    private void onValueUpdate(ValueAnimator animation) {
        currentValue = (Float) animation.getAnimatedValue();
        invalidate();
    }

    private void onColorUpdate(ValueAnimator animation) {
        centerColor = (Integer) animation.getAnimatedValue();
        invalidate();
    }

    /**
     * Empty hook; subclasses can chain more animators onto the builder, receiving the target value
     * and the zone path from zonesBetween.
     */
    protected void onBuildAnimation(AnimatorSet.Builder animation, float newValue, ArrayList<Zone> zones) { }

    /**
     * Zones must be added in ascending order, after setConfig, because this reads step and
     * zoneSpan. Each zone spans 120/step divisions. With step 5: zone 0 covers divisions 0-23. If
     * it ends at 100 and zoneSpan is 1, the next zone starts at value 101 and division 24. Values
     * inside the zoneSpan gap belong to the zone below it.
     */
    public void addZone(float end, HashMap<String, Integer> colors, String text) {
        Zone zone = new Zone();
        zone.endValue = end;
        zone.colors = colors;
        zone.text=text;
        if (zones.size() == 0) {
            zone.startValue = 0f;
            zone.startDivision=0;
        } else {
            zone.startValue = zones.get(zones.size() - 1).endValue+zoneSpan;
            zone.startDivision=zones.get(zones.size() - 1).endDivision+1;
        }
        // With the default step of 5 each zone spans 24 divisions, so five zones end at division
        // 119.
        zone.endDivision=zone.startDivision+tickCount/step-1;
        // Follows whichever zone was added last, so it is the gauge's top only when zones come in
        // ascending order.
        totalMax = end;
        zones.add(zone);
    }

    /**
     * Must run before addZone, since zone divisions and starts depend on step and zoneSpan.
     */
    public void setConfig(int tickCount, String formatString, String unitName, float spaceBetweenZones, float overMaxValue) {
        this.step=tickCount;
        this.valueFormat = formatString;
        this.unitText = unitName;
        this.zoneSpan=spaceBetweenZones;
        this.maxValue=overMaxValue;
    }

    public String getCurResultText() {
        return curResultText;
    }

    /**
     * Called on every draw, so base and glow colours follow the animated centre colour; subclasses
     * can override it.
     */
    protected void updateColors() {
        highlightColor = Color.WHITE;
        baseColor=centerColor;
        glowColor=centerColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // diameter stays 0 until onSizeChanged, so nothing is drawn before the first layout.
        if (diameter==0) return;
        updateColors();
        drawGlow(canvas);
        drawTicks(canvas);
        drawZoneTicks(canvas);
        drawCenterDot(canvas);
        drawOuterRing(canvas);
        drawValueText(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Forces a square whose side is the measured width.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        minSize=Math.min(h,w);
        diameter = minSize;
        // All sizes are fractions of a 62-unit grid: a 620 px side gives tickOuterRadius 210,
        // arcRadius 170, tickLength 25, stroke 4, value text 100, and unit and label text 40.
        tickOuterRadius = minSize*21/62;
        arcRadius = minSize*17/62;
        tickLength = (int)(minSize*2.5/62);
        tickStrokeWidth = tickLength/6;
        tickPaint.setStrokeWidth(tickStrokeWidth);
        valueTextSize = diameter*10/62;
        unitTextSize = (int)(valueTextSize/2.5);
        labelTextSize = unitTextSize;
        labelRadius=arcRadius;
    }

    // MARK: - Methods: managing

    @ColorInt
    protected int zoneColor(Zone zone) {
        return zone.colors.get("normal");
    }

    /**
     * Returns the zones crossed between two values, ordered in the direction of travel. Both ends
     * are clamped to [0, totalMax], the list is reversed for a descending move, and collection
     * runs from the zone holding the start to the zone holding the end. With zones 0-100, 101-200
     * and 201-300, moving from 250 to 50 gives 201-300, 101-200, 0-100.
     */
    protected ArrayList<Zone> zonesBetween(float startValue, float endValue) {
        ArrayList<Zone> zonesPath = new ArrayList<>();
        // Works on a copy, so reversing never reorders the view's own zone list.
        ArrayList<Zone> zones=new ArrayList<>(this.zones);
        if(startValue > endValue) {
            Collections.reverse(zones);
        }
        if(startValue < 0f)
            startValue = 0f;
        if(endValue < 0f)
            endValue = 0f;
        if(startValue > totalMax)
            startValue = totalMax;
        if(endValue > totalMax)
            endValue = totalMax;
        for (int i = 0; i< zones.size(); i++) {
            Zone zone = zones.get(i);
            if (zone.containsValue(startValue)) {
                zonesPath.add(zone);
                if (zone.containsValue(endValue)) {
                    break;
                }else {
                    // Shares the outer index, so the path continues from the zone after the start
                    // zone up to the zone that holds the end.
                    while (++i<zones.size()) {
                        Logger.log(String.valueOf(i));
                        zone = zones.get(i);
                        zonesPath.add(zone);
                        if (zone.containsValue(endValue)) {
                            break;
                        }
                    }
                    break;
                }
            }
        }
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("zonesPath: ");
        for (Zone zp:zonesPath
             ) {
            stringBuilder.append(" -> ");
            stringBuilder.append(zp.startValue);
            stringBuilder.append("-");
            stringBuilder.append(zp.endValue);
        }
        Logger.log(stringBuilder.toString());
        return zonesPath;
    }

    // MARK: - Methods: initialization

    protected void initPaints() {
        // Default zone count, used when setConfig is not called.
        step=5;

        glowPaint=new Paint();
        glowPaint.setAntiAlias(true);
        glowPaint.setStyle(Paint.Style.FILL);


        tickPaint = new Paint();
        tickPaint.setAntiAlias(true);
        tickPaint.setStrokeWidth(dpToPx(2));
        tickPaint.setStyle(Paint.Style.STROKE);

        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setStyle(Paint.Style.FILL);

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(Color.WHITE);
        arcPaint.setStrokeWidth(ringWidth);
        arcPaint.setStyle(Paint.Style.STROKE);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.WHITE);
        textPaint.setTypeface(FontLoader.getTypeface(PrefKeys.SCALE_TEXT_FONT));
    }

    public void setValue(float newValue) {
        // Cancelling leaves currentDivision, currentValue and centerColor wherever the last frame
        // put them, so the new animation starts from there.
        if (animatorSet!=null)
            animatorSet.cancel();

        int newDivisionValue = 0;
        int newColorValue = 0;

        // Zero clears the zone and shows the start-measuring text, with transparent colour and
        // division 0.
        if (newValue == 0f) {
            currentZone = null;
            curResultText = getContext().getResources().getString(R.string.start_measuring).toUpperCase();
            newDivisionValue = 0;
            newColorValue = 0;
        } else if (newValue > totalMax) {
            currentZone = zones.get(zones.size()-1);
            newDivisionValue = 119;
            newColorValue = zoneColor(currentZone);
            curResultText=currentZone.text;
        } else{
            for (Zone zone:zones
                 ) {
                if (zone.containsValue(newValue)) {
                    currentZone = zone;
                    // Linear interpolation inside the zone: for a zone of 0-100 over divisions
                    // 0-23, a value of 50 gives 0 + 50*23/100 = 11.5, truncated to 11.
                    newDivisionValue =(int) ((float)zone.startDivision+(newValue-zone.startValue)*(float)(currentZone.endDivision-currentZone.startDivision)/(zone.endValue-zone.startValue));
                    // A small positive value that rounds to division 0 is lifted to 1, so any
                    // nonzero reading lights at least one tick past zero.
                    newDivisionValue = newDivisionValue==0?1:newDivisionValue;
                    newColorValue = zoneColor(zone);
                    curResultText=currentZone.text;
                }
            }
        }
        Logger.log("newValue: "+newValue+" newDivisionValue: "+newDivisionValue);

        ValueAnimator animation = ValueAnimator.ofInt(currentDivision, newDivisionValue);
        animation.addUpdateListener(animation_ -> onDivisionUpdate(animation_));

        ValueAnimator percentLabelAnimation = ValueAnimator.ofFloat(currentValue, newValue);
        percentLabelAnimation.addUpdateListener(animation_ -> onValueUpdate(animation_));

        // From a fully transparent centre, the animation starts at the target's RGB with alpha 0,
        // so it fades in instead of passing through other hues.
        if (Color.alpha(centerColor)==0)
            centerColor = Color.argb(0,
                    Color.red(newColorValue),
                    Color.green(newColorValue),
                    Color.blue(newColorValue));

        // A transparent target (value 0) keeps the current RGB at alpha 0, so the centre fades out
        // in its own colour.
        newColorValue = Color.alpha(newColorValue)==0?Color.argb(0,
                Color.red(centerColor),
                Color.green(centerColor),
                Color.blue(centerColor)):newColorValue;
        ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), centerColor, newColorValue);
        colorAnimation.addUpdateListener(animation_ -> onColorUpdate(animation_));

        // Uses currentValue as it is now, which is mid-animation if one was just cancelled.
        ArrayList<Zone> zonesPath = zonesBetween(currentValue, newValue);

        animatorSet = new AnimatorSet();
        AnimatorSet.Builder builder = animatorSet.play(animation).with(colorAnimation).with(percentLabelAnimation);
        onBuildAnimation(builder, newValue, zonesPath);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.setDuration(800);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing it lets the next setValue skip the cancel call.
                animatorSet = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animatorSet.start();
    }

    /**
     * Both ranges are inclusive at both ends, and a value range also takes the zoneSpan gap up to
     * the next zone's start.
     */
    protected class Zone {
        HashMap<String, Integer> colors;
        float startValue;
        float endValue;
        int startDivision;
        int endDivision;
        String text;

        boolean containsDivision(int division) {
            return startDivision <= division && division <= endDivision;
        }
        boolean containsValue(float value) {
            // With zoneSpan 1 and endValue 100, a value of 100.5 is in this zone while 101 starts
            // the next; with zoneSpan 0 only values up to endValue count. Reads the view's current
            // zoneSpan.
            return startValue <= value && (value <= endValue || value < endValue + zoneSpan);
        }
    }
}
