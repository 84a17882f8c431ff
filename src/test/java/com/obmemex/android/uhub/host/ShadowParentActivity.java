package com.obmemex.android.uhub.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host: an activity run by a LocalActivityManager gets its real parent, as on a device. */
@Implements(Activity.class)
public class ShadowParentActivity extends ShadowActivity {

	@RealObject
	private Activity real;

	@Implementation
	@Override
	public Activity getParent() {
		return ReflectionHelpers.getField(real, "mParent");
	}
}
