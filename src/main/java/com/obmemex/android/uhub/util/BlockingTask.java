package com.obmemex.android.uhub.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.obmemex.android.uhub.R;

/**
 * Extend Async Task, show the progress when running background
 * task.<br>
 * This class is an abstract class, and implements for doSuccess().
 * 
 * 
 */
public abstract class BlockingTask extends
		AsyncTask<Object, Object, Object> {

	protected Context context;
	public BlockingTask(Context ctx) {
		context = ctx;
	}

	private ProgressDialog progressDialog;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		try {
			progressDialog = ProgressDialog.show(context, "", context.getResources().getText(R.string.processing));
		} catch (Exception e) {

		}
	}
	
	/**
	 * Cancels the progress dialog first, then always calls doSuccess without the result, since no
	 * failure is tracked here.
	 */
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		try{
			progressDialog.cancel();
		} catch (Exception e){}
		doSuccess();
	}
	
	protected abstract void doSuccess();
}
