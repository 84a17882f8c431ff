package com.obmemex.android.uhub.host;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Host: an activity run by a LocalActivityManager gets its real parent and finishes through it, as on a device. */
@Implements(Activity.class)
public class ShadowParentActivity extends ShadowActivity {

	@RealObject
	private Activity real;

	@Implementation
	@Override
	public Activity getParent() {
		return ReflectionHelpers.getField(real, "mParent");
	}

	/** A page run by a LocalActivityManager asks its parent to finish, as on a device. */
	@Implementation
	@Override
	protected void finish() {
		Activity parent = getParent();
		if (parent != null) {
			parent.finishFromChild(real);
		} else {
			super.finish();
		}
	}
}
