/*
 * Wraps Thread.sleep so that callers need not handle InterruptedException.
 */
package com.obmemex.android.uhub.util;

public class TaskUtil {

	/**
	 * Sleeps for the given milliseconds; an interrupt just ends the wait early.
	 */
	public static void wait(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			LogCat.d("wait interrupted");
		}
	}
}
