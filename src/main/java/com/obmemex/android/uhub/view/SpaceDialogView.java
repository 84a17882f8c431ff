/*
 * Dialog-backed preference with no behaviour beyond DialogPreference's own.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class SpaceDialogView extends DialogPreference{

	public SpaceDialogView(Context context, AttributeSet attrs) {
		// Falls back to the platform preferenceStyle attribute for default styling.
		this(context, attrs, android.R.attr.preferenceStyle);
	}
	
	public SpaceDialogView(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);
	}

	
}
