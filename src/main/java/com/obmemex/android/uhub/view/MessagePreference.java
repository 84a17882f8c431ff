/*
 * Plain preference whose row uses the preference_message layout, but only when built from XML
 * attributes; the one-argument constructor keeps the default layout.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obmemex.android.uhub.R;

public class MessagePreference extends Preference {
    
	
	public MessagePreference(Context context) {
		super(context);
	}

	public MessagePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_message);
    }
}
