/*
 * A title-less activity that only hosts a custom confirmation dialog and broadcasts the user's
 * answer when it is destroyed. The answer goes out as an int "loadState" extra on a LOAD_ACTION
 * intent. result starts as RESULT_CANCELED and only the accept button sets RESULT_OK, so decline,
 * back or any other destruction reports cancel. On start it also tries to collapse the status bar.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.obmemex.android.uhub.util.LogCat;

import java.lang.reflect.Method;

public class LoadCancelActivity extends Activity {
    int result = RESULT_CANCELED;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before content exists, hence the call before
		// super.onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		LogCat.d("LoadCancelActivity onCreate");
		final MyDialog dialog = new MyDialog(this, R.style.CustomDialog);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.load_confirm);

		TextView confrimTitle = (TextView)dialog.findViewById(R.id.confirm_title);
		this.getIntent().getIntExtra("loadState", RESULT_CANCELED);
		confrimTitle.setText(confrimTitle.getText().toString());
		Button accept = (Button)dialog.findViewById(R.id.accept);
		// Gives accept the initial focus so it is the default for key navigation.
		accept.requestFocus();
		accept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    LogCat.d("RESULT_OK");
			    result = RESULT_OK;
				dialog.dismiss();
				LoadCancelActivity.this.finish();
			}
		});
		Button decline = (Button)dialog.findViewById(R.id.decline);
		decline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				LoadCancelActivity.this.finish();
			}
		});

		dialog.show();
		collapseStatusBar();
	}
	
	/**
	 * Sends an implicit broadcast, so receivers registered for LOAD_ACTION get the state.
	 */
	void sendResult(int result){
		Intent intent = new Intent();
		intent.setAction("com.obmemex.android.uhub.LOAD_ACTION");
		intent.putExtra("loadState", result);
		this.sendBroadcast(intent);
	}
	
	@Override
	protected void onDestroy() {
		// Reporting from onDestroy means every way of finishing sends the result once per
		// destruction.
		sendResult(result);
		LogCat.d("LoadCancelActivity onDestroy");
		super.onDestroy();
	}
	
	/**
	 * StatusBarManager and collapse are reached by reflection because they are not public API; any
	 * failure is silently ignored.
	 */
	private void collapseStatusBar() {
		Object statusBarService = getSystemService("statusbar");
		try {
			Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
			Method collapse = statusBarManager.getMethod("collapse");
			collapse.invoke(statusBarService);
        } catch (Exception ex) {
        }
	}

	/**
	 * Back on the dialog finishes the activity as well as dismissing, so back counts as a cancel.
	 */
	private class MyDialog extends Dialog{				
	    public MyDialog(Context context, int theme) {
			super(context, theme);
		}

		public MyDialog(Context context) {
			super(context);
		}

		public void onBackPressed() {
	    	LoadCancelActivity.this.finish();
	    	LogCat.d("onBackPressed");
	    	super.onBackPressed();
	    }  
	}

}
