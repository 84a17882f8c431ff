/*
 * Draws one dot for each page of a ViewFlow. ViewFlow.setFlowIndicator hands the flow in through
 * setViewFlow, after which each scroll of the flow reaches onScrolled. onDraw paints a grey dot
 * per page and a white dot offset by the scroll as a fraction of the page width.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewFlow; the filled dot follows the scroll position.
 */
public class CircleFlowIndicator extends View implements FlowIndicator {

	private final float radius;
	private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ViewFlow viewFlow;
	private int currentScroll;

	public CircleFlowIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		// A 4 dp radius, in pixels.
		radius = 4 * getResources().getDisplayMetrics().density;
		activePaint.setColor(Color.WHITE);
		inactivePaint.setColor(Color.GRAY);
	}

	public void setViewFlow(ViewFlow view) {
		viewFlow = view;
		requestLayout();
		invalidate();
	}

	public void onScrolled(int h, int v, int oldh, int oldv) {
		currentScroll = h;
		invalidate();
	}

	public void onSwitched(View view, int position) {
		invalidate();
	}

	private int getCount() {
		return viewFlow == null ? 0 : viewFlow.getViewsCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Each dot takes four radii: its diameter and the same again as space.
		int width = (int) (getPaddingLeft() + getPaddingRight() + getCount() * 4 * radius);
		int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		float step = 4 * radius;
		// Centres the row. Example: a 200 px wide view with radius 4 gives a step of 16; five
		// pages take 80 px, so the first dot sits at 60 + 8 = 68 and the last at 132.
		float left = (getWidth() - count * step) / 2 + step / 2;
		float y = getPaddingTop() + radius;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(left + i * step, y, radius, inactivePaint);
		}
		// Skips the active dot while there are no pages, and before the flow is laid out so it is
		// not divided by a zero width.
		if (count > 0 && viewFlow.getWidth() > 0) {
			// The scroll in pages: a scroll of 540 on a 360 px wide flow gives 1.5, so the dot
			// sits halfway between the second and third.
			float position = (float) currentScroll / viewFlow.getWidth();
			canvas.drawCircle(left + position * step, y, radius, activePaint);
		}
	}
}
