package com.obmemex.android.uhub.host;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host: Robolectric's own ViewAnimator shadow keeps the shown child in a field of its own and does
 * not wrap the index, so a flipper that adds a page before the shown one shows nothing. A device
 * runs the platform's code: this shadow replaces that one and leaves the real methods in place.
 */
@Implements(ViewAnimator.class)
public class ShadowDeviceViewAnimator extends ShadowViewGroup {
}
