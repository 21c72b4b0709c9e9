/*
 * Lets the user drag any child view up and down inside this layout through a ViewDragHelper
 * created in onFinishInflate. Lifting or cancelling a touch resets the helper before interception,
 * every other event goes to it, and onTouchEvent always consumes the event. The callback captures
 * every child and clamps only vertical movement; horizontal clamping keeps the helper's default.
 */
package com.cyvetec.greentest.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MotionEventCompat;
import androidx.customview.widget.ViewDragHelper;

public class MapRootLayout2 extends ConstraintLayout {
	ViewDragHelper dragHelper;

	public MapRootLayout2(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public MapRootLayout2(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		this.dragHelper = ViewDragHelper.create(this, 1.0f, new ClampDragCallback());

	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		int action = MotionEventCompat.getActionMasked(event);

		// Cancelling here drops any half-started capture so the next gesture begins fresh.
		if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
			dragHelper.cancel();
			return false;
		}

		return dragHelper.shouldInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		this.dragHelper.processTouchEvent(event);
		return true;
	}

	public class ClampDragCallback extends ViewDragHelper.Callback {

		/**
		 * Keeps the view between the top padding and 500 px above the bottom.
		 */
		@Override
		public int clampViewPositionVertical(View child, int top, int dy) {
			int topBound = getPaddingTop();
			int bottomBound = getHeight() - 500;

			// Example: with a height of 1500 and no padding, a drag to 1200 stops at 1000.
			return Math.min(Math.max(top, topBound), bottomBound);
		}

		@Override
		public boolean tryCaptureView(@NonNull View child, int pointerId) {
			return true;
		}


	}
}
