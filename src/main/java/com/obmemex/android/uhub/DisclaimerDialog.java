/*
 * Two buttons end the activity, each with a result code for ShareActivity; nothing else is kept.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

/**
 * Share disclaimer shown by ShareActivity (request code 0) before the first public link. Agree
 * returns RESULT_AGREE, so ShareActivity sends the acceptance before making the link; Disagree
 * returns a negative code, which makes ShareActivity give up. Back returns RESULT_CANCELED (0),
 * which changes nothing.
 */
public class DisclaimerDialog extends Activity {

	/**
	 * Positive, so ShareActivity tells it apart from the negative disagree code and from
	 * RESULT_CANCELED.
	 */
	private static final int RESULT_AGREE = 2;

	/**
	 * Not RESULT_OK: ShareActivity reads every negative code (RESULT_OK is -1) as disagree.
	 */
	private static final int RESULT_DISAGREE = -2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as the platform requires for window features, so the
		// dialog shows no title bar.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.disclaimer_dialog);
		findViewById(R.id.accept).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_AGREE);
				finish();
			}
		});
		findViewById(R.id.decline).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setResult(RESULT_DISAGREE);
				finish();
			}
		});
	}
}
