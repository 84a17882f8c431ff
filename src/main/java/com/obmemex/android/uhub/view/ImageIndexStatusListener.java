/*
 * A callback reporting whether a previous and a next image exist.
 */
package com.obmemex.android.uhub.view;

public interface ImageIndexStatusListener {

	void onStatusUpdate(boolean isHasPre, boolean isHasNext);

}
