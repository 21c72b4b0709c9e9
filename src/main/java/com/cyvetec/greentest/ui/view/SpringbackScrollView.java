/*
 * A ScrollView whose single content child can be dragged past the top or bottom scroll edge and
 * then slides back. onInterceptTouchEvent claims mainly vertical drags. onTouchEvent sends each
 * event to handleTouchMove before the normal scroll handling, and handleTouchMove shifts the
 * child's layout by half the finger travel while the view sits at an edge. On finger lift,
 * springback animates the child to the bounds saved at the first shift, then restores and empties
 * them.
 */
package com.cyvetec.greentest.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ScrollView;

public class SpringbackScrollView
extends ScrollView {
    private View contentView;
    /**
     * Empty while the child is at rest. It is filled on the first edge drag and emptied when the
     * spring-back ends, so emptiness tells whether a shift is pending.
     */
    private Rect originalBounds = new Rect();
    private float currentY;
    private float lastY;
    private float startY;
    private float downX;
    private float lastX;
    private float startX;
    private boolean springbackEnabled = true;

    public SpringbackScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpringbackScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    private void springback() {
        // Animates from the current spot to the rest top: if the child was pushed 20px down, its
        // top exceeds the saved top by 20 and the end offset is -20.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, (float)(this.originalBounds.top - this.contentView.getTop()));
           translateAnimation.setDuration(300L);
           translateAnimation.setAnimationListener(new Animation.AnimationListener(){

               @Override
               public void onAnimationEnd( Animation animation) {
                   // The animation transform is removed before the real layout is restored, so the
                   // offset is not applied twice.
                   SpringbackScrollView.this.contentView.clearAnimation();
                   SpringbackScrollView.this.contentView.layout(SpringbackScrollView.this.originalBounds.left, SpringbackScrollView.this.originalBounds.top, SpringbackScrollView.this.originalBounds.right, SpringbackScrollView.this.originalBounds.bottom);
                   SpringbackScrollView.this.originalBounds.setEmpty();
                   SpringbackScrollView.this.springbackEnabled = true;
               }

               @Override
               public void onAnimationRepeat( Animation animation) {
               }

               @Override
               public void onAnimationStart( Animation animation) {
                   // Touches go to the plain ScrollView alone until the animation ends.
                   SpringbackScrollView.this.springbackEnabled = false;
               }
           });
           this.contentView.startAnimation(translateAnimation);
	}

    private void handleTouchMove( MotionEvent event) {
         switch (event.getAction()) {
	            // The content moves by half the finger travel: dragging down 40px gives deltaY =
	            // -40 and shifts it down 20px.
	            case MotionEvent.ACTION_MOVE: {
	                // Measuring from the previous event's y makes deltaY the step since the last
	                // move, not since the press; a lastY of 0 gives a zero step.
	                this.startY = this.lastY != 0.0f ? this.lastY : event.getY();
	                float y = event.getY();
	                this.currentY = y;
	                int deltaY = (int)(this.startY - this.currentY);
	                this.lastY = y;
	                if (!this.isAtScrollEdge()) {
	                    break;
	                }
	                // Saved only once, so the kept bounds are the rest position rather than an
	                // already shifted one.
	                if (this.originalBounds.isEmpty()) {
	                    this.originalBounds.set(this.contentView.getLeft(), this.contentView.getTop(), this.contentView.getRight(), this.contentView.getBottom());
	                }
	                // Integer division truncates, so a one-pixel step does not move the child and
	                // a step of -3 moves it 1px down.
	                int offset = deltaY / 2;
	                this.contentView.layout(this.contentView.getLeft(), this.contentView.getTop() - offset, this.contentView.getRight(), this.contentView.getBottom() - offset);
	                break;
	            }
	            // Spring back only if a drag moved the content.
	            case MotionEvent.ACTION_UP: {
	                if (!this.hasOverscrolled()) break;
	                this.springback();
	                break;
	            }
	            case MotionEvent.ACTION_DOWN: {
	                this.lastY = event.getY();
	            }
	        }
		
	}

   private boolean hasOverscrolled() {
       return !this.originalBounds.isEmpty();
   }

   private boolean isAtScrollEdge() {
       // If the content is shorter than the view, maxScrollY is negative and every position
       // counts as an edge.
       int maxScrollY = this.contentView.getMeasuredHeight() - this.getHeight();
       int scrollY = this.getScrollY();
       // Example: a 1000px child in a 600px view gives maxScrollY 400, so only scrollY 0 or 400
       // allows a shift.
       return scrollY <= 0 || scrollY >= maxScrollY;
   }

   @Override
   protected void onFinishInflate() {
       super.onFinishInflate();
       if (this.getChildCount() > 0) {
           this.contentView = this.getChildAt(0);
       }
   }

   @Override
   public boolean onInterceptTouchEvent( MotionEvent event) {
       float x = event.getX();
       float y = event.getY();
       boolean intercept = false;
       switch (event.getAction()) {
           case MotionEvent.ACTION_MOVE: {
               int dx = (int)Math.abs(x - this.downX);
               int dy = (int)Math.abs(y - this.lastY);
               // dx is taken from the press point but dy from the last recorded y; a move with dx
               // 5 and dy 25 is claimed, one with dy 15 is not.
               if (dy > dx && dy > 20) {
                   intercept = true;
               }
               this.lastX = x;
               this.currentY = y;
               break;
           }
           case MotionEvent.ACTION_DOWN: {
               this.lastY = y;
               this.startY = y;
               this.downX = x;
               this.startX = x;
               // The base scroll view keeps where the gesture began, so it scrolls once taken over.
               super.onInterceptTouchEvent(event);
           }
       }
       return intercept;
   }

   @Override
   public boolean onTouchEvent( MotionEvent motionEvent) {
       if (this.contentView != null && this.springbackEnabled) {
           this.handleTouchMove(motionEvent);
       }
       return super.onTouchEvent(motionEvent);
   }


}
