/*
 * Lets a RecyclerView size itself to fit all its items instead of the space offered. onMeasure
 * measures every adapter item one after another through the recycler, storing each size in a
 * shared two-slot array, and adds the sizes up along the layout's orientation. An EXACTLY spec
 * from the parent still replaces the sum.
 */
package com.cyvetec.greentest.ui.view;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FullyLinearLayoutManager extends LinearLayoutManager {
    /**
     * Slot 0 holds width and slot 1 height, both including margins; it is reused for each item, so
     * it must be read before the next measureChild call.
     */
    private int[] measuredSizes = new int[2];

    /**
     * Gets the item's view from the recycler, measures it against the given specs, records its
     * size and hands it back with recycleView. On any exception the stack trace is printed and
     * dimensions keep their earlier contents, which onMeasure then adds as if they were measured.
     */
    private void measureChild(RecyclerView.Recycler recycler, int position, int widthSpec, int heightSpec, int[] dimensions) {
        try {
            View view = recycler.getViewForPosition(position);
            if (view != null) {
                RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
                int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec,
                        this.getPaddingLeft() + this.getPaddingRight(), lp.width);
                int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec,
                        this.getPaddingTop() + this.getPaddingBottom(), lp.height);
                view.measure(childWidthSpec, childHeightSpec);
                dimensions[0] = view.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
                dimensions[1] = view.getMeasuredHeight() + lp.bottomMargin + lp.topMargin;
                recycler.recycleView(view);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        // For a vertical list with items 40, 50 and 60 px tall, height becomes 150 and width comes
        // from the first item.
        for (int i = 0; i < this.getItemCount(); i++) {
            measureChild(recycler, i, View.MeasureSpec.makeMeasureSpec(i,
                    View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i,
                    View.MeasureSpec.UNSPECIFIED), this.measuredSizes);
            // When horizontal, widths add up and height comes from item 0. Otherwise heights add up
            // and width comes from item 0.
            if (this.getOrientation() == HORIZONTAL) {
                width += this.measuredSizes[0];
                if (i == 0) {
                    height = this.measuredSizes[1];
                }
            } else {
                height += this.measuredSizes[1];
                if (i == 0) {
                    width = this.measuredSizes[0];
                }
            }
        }

        // Only EXACTLY replaces the computed size; under AT_MOST the sum is not capped by the
        // offered size.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        }

        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        }
        this.setMeasuredDimension(width, height);
    }

    protected FullyLinearLayoutManager() {
        super(null);
    }
}
