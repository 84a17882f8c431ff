/*
 * LinearLayout holding one single-line EditText as wide as itself. Text and the enabled state are
 * passed through to that field.
 */
package com.obmemex.android.uhub.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * A text field as one view: it holds the EditText edit and hands its text over as a String.
 */
public class EditTextView extends LinearLayout {

	public EditText edit;

	public EditTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		edit = new EditText(context);
		edit.setSingleLine(true);
		// The field fills the width and takes its own height.
		addView(edit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	/**
	 * The field can no longer be typed into; a touch on it only reaches its touch listener.
	 */
	public void setUnEditable() {
		// Dropping the key listener makes the field focusable again, so it goes first.
		edit.setKeyListener(null);
		edit.setFocusable(false);
		edit.setFocusableInTouchMode(false);
		edit.setCursorVisible(false);
	}

	public void setText(String text) {
		edit.setText(text);
	}

	public String getText() {
		return edit.getText().toString();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Forwarded so that disabling the wrapper also disables the field inside it.
		edit.setEnabled(enabled);
	}
}
