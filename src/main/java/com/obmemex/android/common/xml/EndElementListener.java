package com.obmemex.android.common.xml;

/**
 * The EndElementListener for receiving the tag end handling.
 *
 * @param <T> the element type
 */
public interface EndElementListener<T> {

	/**
	 * The tag has ended.
	 *
	 * @param element the element
	 */
	void end(T element);
}
