package com.obmemex.android.common.xml;

/**
 * The ElementListener for receiving the tag start/end handling.
 *
 * @param <T> the combined element type
 */
public interface ElementListener<T> extends
		StartElementListener<T>, EndElementListener<T> {
}
