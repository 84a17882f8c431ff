/*
 * Shows an image through a matrix. reSet fits and centres the image whenever a drawable is set or
 * the size changes. One finger drags from the matrix saved at touch-down; two fingers zoom about
 * their midpoint, between the fit scale and MAX_ZOOM times it. After every move, keepInView
 * centres or clamps the image. isScrollOver lets the enclosing pager decide when a drag should
 * turn the page.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Image view of one viewer page: the image is fitted to the view, can be pinched to zoom up to
 * MAX_ZOOM times and dragged while it is larger than the view.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_ZOOM = 3f;
	private static final int NONE = 0;
	private static final int DRAG = 1;
	private static final int ZOOM = 2;

	private final Matrix matrix = new Matrix();
	private final Matrix savedMatrix = new Matrix();
	private final PointF start = new PointF();
	private final PointF mid = new PointF();
	/**
	 * Scratch array for matrix values, reused on each call.
	 */
	private final float[] values = new float[9];
	private float oldDist;
	/**
	 * Scale at which the whole image fits the view; the zoom limits are set relative to it.
	 */
	private float fitScale = 1f;
	private int mode = NONE;
	private SetImageCallBack callBack;

	/**
	 * Told once, the next time an image is set.
	 */
	public interface SetImageCallBack {
		void setImageCallBack();
	}

	public TouchImageView(Context context) {
		super(context);
		setScaleType(ScaleType.MATRIX);
	}

	public void setImageCallBack(SetImageCallBack callBack) {
		this.callBack = callBack;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		reSet();
		if (drawable != null && callBack != null) {
			// Cleared before the call, so the callback fires only once even if it sets another
			// image.
			SetImageCallBack c = callBack;
			callBack = null;
			c.setImageCallBack();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		reSet();
	}

	/**
	 * Back to the whole image fitted and centred in the view.
	 */
	public void reSet() {
		Drawable d = getDrawable();
		// Before layout the size is 0; onSizeChanged calls this again once it is known.
		if (d == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		int dw = d.getIntrinsicWidth();
		int dh = d.getIntrinsicHeight();
		// Example: a 1000x500 image in a 400x600 view gives min(0.4, 1.2) = 0.4, so it shows at
		// 400x200, moved down by 200.
		fitScale = Math.min((float) getWidth() / dw, (float) getHeight() / dh);
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - dw * fitScale) / 2, (getHeight() - dh * fitScale) / 2);
		setImageMatrix(matrix);
		mode = NONE;
	}

	/**
	 * True when the image cannot be dragged further in the direction of dx (positive: the finger
	 * moves right), so the drag may turn the page instead.
	 */
	public boolean isScrollOver(int dx) {
		Drawable d = getDrawable();
		if (d == null) {
			return true;
		}
		matrix.getValues(values);
		float left = values[Matrix.MTRANS_X];
		float right = left + d.getIntrinsicWidth() * values[Matrix.MSCALE_X];
		if (dx > 0) {
			// One pixel of slack absorbs float rounding at the edges.
			return left >= -1;
		}
		return right <= getWidth() + 1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null) {
			return false;
		}
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers under 10 px apart would make the ratio unstable, so such a pinch is ignored
			// and the mode stays DRAG.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				mid.set((event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
				mode = ZOOM;
				// The pager must not take a pinch for a page drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				// Each move starts again from savedMatrix, so the offset is the total from
				// touch-down rather than a sum of steps.
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == ZOOM && event.getPointerCount() > 1) {
				float scale = spacing(event) / oldDist;
				savedMatrix.getValues(values);
				float savedScale = values[Matrix.MSCALE_X];
				// Clamps relative to the saved scale. Example: with fitScale 0.4 and savedScale
				// 0.8, scale is held between 0.5 and 1.5, so the result stays between 0.4 and 1.2.
				scale = Math.max(fitScale / savedScale, Math.min(scale, fitScale * MAX_ZOOM / savedScale));
				matrix.set(savedMatrix);
				matrix.postScale(scale, scale, mid.x, mid.y);
			}
			// Runs after drags as well as zooms, so the image never leaves gaps.
			keepInView();
			setImageMatrix(matrix);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			// Lifting one finger ends the zoom; the remaining finger does not drag until the next
			// touch-down.
			mode = NONE;
			break;
		}
		return true;
	}

	/**
	 * An image narrower (or lower) than the view is centred; a larger one may not leave a gap at
	 * its edges.
	 */
	private void keepInView() {
		Drawable d = getDrawable();
		matrix.getValues(values);
		float scale = values[Matrix.MSCALE_X];
		float width = d.getIntrinsicWidth() * scale;
		float height = d.getIntrinsicHeight() * scale;
		float x = values[Matrix.MTRANS_X];
		float y = values[Matrix.MTRANS_Y];
		// Example: a 400 px wide view, an 800 px wide image and x = 50 give max(-400, 50) = 50,
		// then min(0, 50) = 0, so dx = -50 and the left edge lies flush.
		float dx = width <= getWidth() ? (getWidth() - width) / 2 - x
				: Math.min(0, Math.max(getWidth() - width, x)) - x;
		float dy = height <= getHeight() ? (getHeight() - height) / 2 - y
				: Math.min(0, Math.max(getHeight() - height, y)) - y;
		matrix.postTranslate(dx, dy);
	}

	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}
}
