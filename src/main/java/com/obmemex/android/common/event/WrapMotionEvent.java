/*
 * A thin wrapper that hands touch code the action and the per-pointer coordinates of a
 * MotionEvent, reading them straight from the wrapped event on every call.
 */
package com.obmemex.android.common.event;

import android.view.MotionEvent;

/**
 * Gives touch code one type to read the action and the coordinates of each pointer from.
 */
public class WrapMotionEvent {

	private final MotionEvent event;

	private WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	/**
	 * pointerIndex counts from 0 up to the event's pointer count minus one; the forms without an
	 * index read the first pointer.
	 */
	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY() {
		return event.getY();
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
