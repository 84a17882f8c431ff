/*
 * Preference that shows its row with the preference_message_vertical layout when inflated with
 * attributes; the context-only constructor leaves the inherited layout in place.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

import com.obmemex.android.uhub.R;

public class MessagePreferenceVertical extends Preference {
    
	
	public MessagePreferenceVertical(Context context) {
		super(context);
	}

	public MessagePreferenceVertical(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_message_vertical);
    }
}
