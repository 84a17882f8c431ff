/*
 * Displays the text of a notification and, when closed, cancels notification 0 and may open the
 * share-request tabs. onCreate inflates the layout and fills the views from the
 * "notification_message" extra. The shown text is cleaned, but the close handler checks the raw
 * msg to decide whether to launch ShareRequestTabsActivity before finishing.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ShowNotificationMessageActivity extends Activity implements
		View.OnClickListener {

	private Button btn_OK;
	private TextView textViewShowMsg;
	private TextView titleTextView;

	/**
	 * Holds the raw extra so onClick can still see the "pendingShareRequests" marker after the
	 * shown copy has lost it.
	 */
	String msg = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setView();
	}

	private void setView() {
		setContentView(R.layout.shownotificationmsg);

		btn_OK = (Button) findViewById(R.id.btn_show_notification_close);
		btn_OK.setOnClickListener(this);

		titleTextView = (TextView) findViewById(R.id.title);
		textViewShowMsg = (TextView) findViewById(R.id.textView_show_notification_msg);

		setViewContent();
	}

	private void setViewContent() {
		msg = this.getIntent().getStringExtra("notification_message");
		// Removes every "null" substring wherever it appears, so "Hi null" is shown as "Hi ".
		String str = msg.replace("null", "");
		if (str.contains("pendingShareRequests")) {
			// A limit of -1 keeps trailing empty parts, so temp[0] always exists; for "Done
			// pendingShareRequests:3" only "Done " is shown.
			String[] temp = str.split("pendingShareRequests", -1);
			str = temp[0];
		}
		textViewShowMsg.setText(str);
		titleTextView.setText(getString(R.string.notification_show_msg_title));
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.btn_show_notification_close:
			((NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
			// Skipping when already finishing keeps a repeated tap from starting
			// ShareRequestTabsActivity twice.
			if (!isFinishing()) {
				if (msg.contains("pendingShareRequests")) {
					Intent it = new Intent(this, ShareRequestTabsActivity.class);
					startActivity(it);
				}
				finish();
			}
			break;
		default:
			break;
		}
	}

}
