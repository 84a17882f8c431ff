/*
 * Horizontal pager whose pages are all built from the adapter at once and laid out side by side,
 * each as wide as the flow. The scroll x is always the page index times the width. Touch is
 * intercepted once a horizontal move passes the slop. A drag then scrolls within the bounds, and
 * on release a fast fling or the nearest page decides where to snap. snapToScreen animates through
 * the Scroller, which computeScroll drives frame by frame. The indicator hears of every scroll
 * change and every change of page. setContext must be called before a configuration change reaches
 * onConfigurationChanged.
 */
package com.obmemex.android.uhub.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Scroller;

/**
 * Horizontal pager over the views of an adapter: the pages lie side by side, a drag moves them
 * and on release the flow snaps to a page (the next or previous one after a fling).
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * Fling threshold in pixels per second, the unit computeCurrentVelocity(1000) produces.
	 */
	private static final int SNAP_VELOCITY = 1000;

	private Adapter mAdapter;
	private int mCurrentScreen;
	private Activity mActivity;
	private FlowIndicator mIndicator;
	private final Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private final int mTouchSlop;
	private final int mMaximumVelocity;
	private float mLastMotionX;
	private boolean mIsBeingDragged;

	/**
	 * Told when another page has become the current one.
	 */
	public interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * The activity whose window the flow fills; its width places the pages after a rotation.
	 */
	public void setContext(Activity activity) {
		mActivity = activity;
	}

	@Override
	public Adapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	public void setAdapter(Adapter adapter, int initialPosition) {
		mAdapter = adapter;
		// The position is not clamped here; a later snap clamps it.
		mCurrentScreen = initialPosition;
		resetViews();
	}

	public void setFlowIndicator(FlowIndicator indicator) {
		mIndicator = indicator;
		mIndicator.setViewFlow(this);
	}

	public int getViewsCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	@Override
	public int getSelectedItemPosition() {
		return mCurrentScreen;
	}

	@Override
	public View getSelectedView() {
		// Children are added in adapter order, so the child index equals the position.
		return getChildAt(mCurrentScreen);
	}

	@Override
	public void setSelection(int position) {
		mScroller.forceFinished(true);
		snapToScreen(position);
		scrollTo(mCurrentScreen * getWidth(), 0);
	}

	/**
	 * The pages are read again from the adapter (they may depend on the orientation) and the
	 * current page is kept in place.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		resetViews();
		DisplayMetrics dm = new DisplayMetrics();
		// mActivity comes from setContext and is used without a null check.
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScroller.forceFinished(true);
		scrollTo(mCurrentScreen * dm.widthPixels, 0);
	}

	private void resetViews() {
		removeAllViewsInLayout();
		// Every page view is created at once, with nothing recycled; the adapter must not be null.
		for (int i = 0; i < mAdapter.getCount(); i++) {
			View child = mAdapter.getView(i, null, this);
			LayoutParams params = child.getLayoutParams();
			if (params == null) {
				params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
			}
			// addViewInLayout avoids a layout pass per child; a single requestLayout follows.
			addViewInLayout(child, -1, params, true);
		}
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every page is measured to exactly the flow's own size.
		int width = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int height = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(width, height);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int width = right - left;
		for (int i = 0; i < getChildCount(); i++) {
			// Page i lies at i times the width: at 360 px, page 2 spans 720 to 1080.
			getChildAt(i).layout(i * width, 0, (i + 1) * width, bottom - top);
		}
		// After a size change the scroll is realigned to the current page, and any animation is
		// dropped.
		if (changed) {
			mScroller.forceFinished(true);
			scrollTo(mCurrentScreen * width, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch while a snap is still animating is taken at once, so the user can catch the
			// moving pages.
			mIsBeingDragged = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			// Children keep their events until the finger moves horizontally past the slop;
			// TouchImageView's requestDisallowInterceptTouchEvent turns this off during a pinch.
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mIsBeingDragged = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (getChildCount() == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		float x = ev.getX();
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mScroller.forceFinished(true);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The last page's left edge is the limit: three pages 360 px wide give 720.
			int maxX = (getChildCount() - 1) * getWidth();
			// Moving the finger left lowers x and so raises the scroll, which brings the next page
			// in.
			int newX = (int) (getScrollX() + mLastMotionX - x);
			scrollTo(Math.max(0, Math.min(maxX, newX)), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
			mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// A positive velocity means the finger moved right, so the flow goes to the previous
			// page.
			if (velocityX > SNAP_VELOCITY && mCurrentScreen > 0) {
				snapToScreen(mCurrentScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY && mCurrentScreen < getChildCount() - 1) {
				snapToScreen(mCurrentScreen + 1);
			} else {
				snapToDestination();
			}
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			snapToDestination();
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mIsBeingDragged = false;
			break;
		}
		return true;
	}

	private void snapToDestination() {
		int width = getWidth();
		// Picks the nearest page: at a width of 360, a scroll of 500 gives (500 + 180) / 360 = 1,
		// and a scroll of 560 gives 2.
		snapToScreen((getScrollX() + width / 2) / width);
	}

	/**
	 * whichScreen becomes the current page at once; the scroll there is animated.
	 */
	private void snapToScreen(int whichScreen) {
		whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
		int delta = whichScreen * getWidth() - getScrollX();
		// Duration is 2 ms per pixel, so a full 360 px page takes 720 ms.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
		// The indicator is told only when the page actually changes.
		if (whichScreen != mCurrentScreen) {
			mCurrentScreen = whichScreen;
			if (mIndicator != null) {
				mIndicator.onSwitched(getChildAt(whichScreen), whichScreen);
			}
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			// Keeps frames coming until the Scroller has finished.
			postInvalidate();
		}
	}

	@Override
	protected void onScrollChanged(int h, int v, int oldh, int oldv) {
		super.onScrollChanged(h, v, oldh, oldv);
		if (mIndicator != null) {
			// Forwarded for animation frames as well, which is what moves the indicator's dot
			// smoothly.
			mIndicator.onScrolled(h, v, oldh, oldv);
		}
	}
}
