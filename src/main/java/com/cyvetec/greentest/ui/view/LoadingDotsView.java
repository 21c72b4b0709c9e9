/*
 * Shows a horizontal row of dots and highlights one at a time to signal loading. The constructor
 * reads the styled attributes, then initDots adds one DotView child per dot and starts a
 * Handler-driven tick that advances the highlighted index, recolors every dot and reschedules
 * itself while autoAnimation is true. DotView reads the outer view's radius, inset and colors when
 * it measures and draws, so every child shares those fields. Detaching from the window removes the
 * pending tick.
 */
package com.cyvetec.greentest.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.LinearLayoutCompat;

import com.cyvetec.greentest.R;

import java.util.ArrayList;

/**
 * 一个点的半径为dotRadius
 */
public class LoadingDotsView extends LinearLayoutCompat {

    private int dotCount = 0;

    private int dotPadding = 0;

    private int dotRadius = 0;

    private int normalColor = 0;

    private int activeColor = 0;

    private int animationInterval = 0;

    /**
     * 在点的内部留有空白，空白区域厚度
     */
    private int dotInset = 0;

    private Handler handler = null;

    private ArrayList<DotView> dots = new ArrayList<>();

    /**
     * Index of the highlighted dot; the tick increments it before painting, so the first tick
     * after construction highlights dot 1, not dot 0.
     */
    private int curIndex = 0;

    private Runnable dotsTicker;

    /**
     * Checked only when a tick finishes; clearing it lets that tick run and stops the
     * rescheduling, and setting it back to true does not restart the ticks until setCurIndex posts
     * one.
     */
    private boolean autoAnimation = true;

    public LoadingDotsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoadingDotsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Dimension defaults are raw pixels, not dp.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LoadingDotsView, defStyleAttr, 0);

        dotCount = a.getInteger(R.styleable.LoadingDotsView_dotCount, 3);

        dotPadding = a.getDimensionPixelSize(R.styleable.LoadingDotsView_dotSpacing, 4);
        dotRadius = a.getDimensionPixelSize(R.styleable.LoadingDotsView_dotRadius, 4);

        normalColor = a.getColor(R.styleable.LoadingDotsView_dotNormalColor, getResources().getColor(R.color.colorPrimary));

        activeColor = a.getColor(R.styleable.LoadingDotsView_dotSelectedColor, getResources().getColor(R.color.colorAccent));

        animationInterval = a.getInteger(R.styleable.LoadingDotsView_dotTickInterval, 250);

        dotInset = a.getDimensionPixelSize(R.styleable.LoadingDotsView_dotRing, 4);

        a.recycle();

        initDots(context);
    }

    private void initDots(Context context) {
        for (int i = 0; i < dotCount; i++) {

            DotView dot = new DotView(context);
            // Right padding makes the gap between dots, and DotView.onMeasure adds it to the dot's
            // own width.
            dot.setPadding(0,0,dotPadding,0);
            dots.add(dot);

            this.addView(dot);
        }

        handler = new Handler();
        dotsTicker = new Runnable() {
            @Override
            public void run() {

                curIndex++;

                // Wraps back to the first dot; with 3 dots the highlighted index runs 1, 2, 0, 1,
                // and so on.
                if (curIndex == dots.size())
                    curIndex = 0;


                for (int i = 0; i < dots.size(); i++) {
                    if (i == curIndex)
                        dots.get(i).setDotColor(activeColor);
                    else
                        dots.get(i).setDotColor(normalColor);
                }

                if (autoAnimation)
                    handler.postAtTime(dotsTicker, SystemClock.uptimeMillis() + animationInterval);
            }
        };

        handler.post(dotsTicker);

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (handler != null)
            handler.removeCallbacks(dotsTicker);
    }

    public void setAutoAnimation(boolean autoAnimation) {
        this.autoAnimation = autoAnimation;
    }

    public void setCurIndex(int index) {
        curIndex = index;
        // Removing before posting keeps a single tick chain, since two pending chains would each
        // reschedule and double the speed. Because the tick increments first, setCurIndex(2) with
        // 3 dots highlights dot 0.
        handler.removeCallbacks(dotsTicker);
        handler.post(dotsTicker);
    }

    class DotView extends View {

        int color = normalColor;

        Paint paint = new Paint();

        public DotView(Context context) {
            super(context);
        }

        public void setDotColor(int color) {
            this.color = color;
            postInvalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {

            paint.setAntiAlias(true);
            paint.setColor(color);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeWidth(3);


            // Active dots are drawn larger by dotInset; the match is by color value, so if both
            // colors are equal every dot draws at the larger size.
            if (color == activeColor) {
                canvas.drawCircle(dotRadius + dotInset, dotRadius + dotInset, dotRadius + dotInset, paint);
            } else {
                canvas.drawCircle(dotRadius + dotInset, dotRadius + dotInset, dotRadius, paint);
            }
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {


            int widthMode = MeasureSpec.getMode(widthMeasureSpec);
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);

            int heightMode = MeasureSpec.getMode(heightMeasureSpec);
            int heightSize = MeasureSpec.getSize(heightMeasureSpec);

            int resultWidth = widthSize;
            int resultHeight = heightSize;

            if (widthMode != MeasureSpec.EXACTLY) {
                // Unless the size is fixed, the box fits the largest circle: with the 4 px
                // defaults that is (4 + 4 * 2) * 2 = 24 px, so width becomes 28 with the 4 px
                // right padding and height stays 24.
                resultWidth = getPaddingLeft() + (dotRadius + dotInset * 2) * 2 + getPaddingRight();
            }

            if (heightMode != MeasureSpec.EXACTLY) {
                resultHeight = getPaddingTop() + (dotRadius + dotInset * 2) * 2 + getPaddingBottom();
            }

            setMeasuredDimension(resultWidth, resultHeight);
        }
    }
}
