// Stand-in for the droid-fu library's BetterDefaultActivity (not served by any registry): only the
// lifecycle queries BaseActivity uses.
package com.github.droidfu.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class BetterDefaultActivity extends Activity {
	private boolean wasCreated;
	private boolean startedActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wasCreated = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		startedActivity = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		wasCreated = false;
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
		startedActivity = true;
		super.startActivityForResult(intent, requestCode, options);
	}

	/**
	 * True when the activity comes back after a pause rather than right after onCreate.
	 */
	public boolean isResuming() {
		return !wasCreated;
	}

	/**
	 * True when the activity leaves the screen without finishing and without starting another
	 * activity itself, i.e. the user went to another application or home.
	 */
	public boolean isApplicationBroughtToBackground() {
		return !isFinishing() && !startedActivity;
	}
}
