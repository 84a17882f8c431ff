package com.obmemex.android.common.xml;

/**
 * The EndTextElementListener for receiving the text tag end handling.
 *
 * @param <T> the element type
 */
public interface EndTextElementListener<T> {

	/**
	 * The tag has ended.
	 *
	 * @param chars the characters from the XML document
	 * @param element the element
	 */
	void end(String chars, T element);
}
