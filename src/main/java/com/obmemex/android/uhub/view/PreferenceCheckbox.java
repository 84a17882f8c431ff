/*
 * Checkbox preference that swaps in the preference_checkbox layout from every constructor, so rows
 * look the same however the preference is created.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.obmemex.android.uhub.R;

public class PreferenceCheckbox extends CheckBoxPreference {
    
	
	public PreferenceCheckbox(Context context) {
		super(context);
		setLayoutResource(R.layout.preference_checkbox);
	}

	public PreferenceCheckbox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_checkbox);
    }
	
	/**
	 * The layout is set after super, replacing whatever the style chose.
	 */
	public PreferenceCheckbox(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
		setLayoutResource(R.layout.preference_checkbox);
	}
}
