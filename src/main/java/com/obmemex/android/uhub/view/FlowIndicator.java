/*
 * An indicator bound to a ViewFlow that follows its view switches and scroll offsets.
 */
package com.obmemex.android.uhub.view;

public interface FlowIndicator extends ViewFlow.ViewSwitchListener {

	void setViewFlow(ViewFlow view);
	
	void onScrolled(int h, int v, int oldh, int oldv);
}
