package com.obmemex.android.uhub.host;

import android.app.ActivityGroup;

import org.robolectric.annotation.Implements;

/** Host: the same real parent for activity groups (replaces Robolectric's group shadow). */
@Implements(ActivityGroup.class)
public class ShadowParentActivityGroup extends ShadowParentActivity {
}
