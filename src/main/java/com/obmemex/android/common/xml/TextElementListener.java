package com.obmemex.android.common.xml;

/**
 * The TextElementListener for receiving the text tag handling.
 *
 * @param <T> the element type
 */
public interface TextElementListener<T> extends EndTextElementListener<T>,
		StartElementListener<T> {
}
