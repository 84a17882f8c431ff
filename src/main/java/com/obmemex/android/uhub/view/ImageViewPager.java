/*
 * An image pager that reports single taps to a click listener. Horizontal drags go to a zoomable
 * image first, and the pager turns the page only once that image reports it is scrolled to its
 * edge.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.obmemex.android.uhub.R;

public class ImageViewPager extends ViewPager {

	GestureDetector gestureDetector;
	View.OnClickListener listener;
	
	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(context, new MyGestureListener());
	}
	
	public ImageViewPager(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new MyGestureListener());
	}
	
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// GestureDetector confirms a single tap only after the double-tap timeout, so a double
			// tap does not fire the listener.
			if(listener != null)
				listener.onClick(ImageViewPager.this);
			return super.onSingleTapConfirmed(e);
		}
		
	}
	
	@Override
	protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
		if (v instanceof ImageView) {
			// The child with id imageview is cast to TouchImageView. Returning true makes the
			// pager treat the drag as the image's own scroll rather than a page change.
			TouchImageView imageview = (TouchImageView) v.findViewById(R.id.imageview);
			if (imageview != null && !imageview.isScrollOver(dx)) {
				return true;
			}
		}
		return super.canScroll(v, checkV, dx, x, y);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before normal dispatch, so taps are noticed even when
		// children consume the touch.
		gestureDetector.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev);
	}
	
	public void setOnViewPagerListener(View.OnClickListener listener){
		this.listener = listener;
	}

}
