/*
 * Stacks exactly two children vertically: child 0 on top at its measured height, and child 1 below
 * it down to the group's bottom edge.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ContentViewGroup extends ViewGroup {

	public ContentViewGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ContentViewGroup(Context context) {
		super(context);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View v = getChildAt(0);
		int h = v.getMeasuredHeight();
		// Example: a group 800 px tall whose child 0 measures 120 lays child 0 out over 0–120 and
		// child 1 over 120–800.
		v.layout(0, 0, r - l, h);
		v = getChildAt(1);
		v.layout(0, h, r - l, b - t);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int mode = MeasureSpec.getMode(heightMeasureSpec);
		// Both children may be at most as wide as the group.
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
				MeasureSpec.AT_MOST);

		View maskView = getChildAt(0);

		// Child 0's height is its layout-params height (the group's height for wrap-content or
		// match-parent), used as an upper bound; GONE collapses it to 0.
		int h = maskView.getLayoutParams().height;
		if (h < 0) {
			h = height;
		}

		if (maskView.getVisibility() == View.GONE) {
			h = 0;
		}

		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(h,
				MeasureSpec.AT_MOST);
		maskView.measure(childWidthMeasureSpec, childHeightMeasureSpec);

		View v = getChildAt(1);
		// Child 1 is measured with the group's full height and mode, not reduced by child 0's
		// height.
		childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, mode);
		v.measure(childWidthMeasureSpec, childHeightMeasureSpec);

		// The group's own size comes from its specs, not from its children.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
