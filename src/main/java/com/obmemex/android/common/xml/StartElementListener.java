package com.obmemex.android.common.xml;

import org.xml.sax.Attributes;

/**
 * The StartElementListener for receiving the tag start handling.
 *
 * @param <T> the element type
 */
public interface StartElementListener<T> {
	
	/**
	 * The tag has started.
	 *
	 * @param attributes the attributes
	 * @param element the element
	 */
	void start(Attributes attributes, T element);

}
