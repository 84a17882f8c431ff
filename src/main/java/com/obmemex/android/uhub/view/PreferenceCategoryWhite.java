/*
 * Preference category with a custom header layout.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;

import com.obmemex.android.uhub.R;

public class PreferenceCategoryWhite extends PreferenceCategory{

	public PreferenceCategoryWhite(Context context) {
		super(context);
	}

	public PreferenceCategoryWhite(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Only this two-argument constructor, the one XML inflation calls, applies
	 * preference_category; the other two constructors keep the inherited layout.
	 */
	public PreferenceCategoryWhite(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_category);
    }
}
