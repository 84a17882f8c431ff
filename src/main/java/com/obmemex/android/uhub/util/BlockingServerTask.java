package com.obmemex.android.uhub.util;

import android.app.ProgressDialog;
import android.content.Context;

import com.obmemex.android.uhub.R;

/**
 * Extend AsyncServerTask, show the progress when running background
 * task.<br>
 * This class is an abstract class, and implements for doSeverRequest().
 * 
 * 
 */
public abstract class BlockingServerTask extends AsyncServerTask{


	public BlockingServerTask(Context ctx) {
		super(ctx);
	}

	private ProgressDialog progressDialog;

	/**
	 * If showing the dialog fails, the error is ignored and progressDialog stays null.
	 */
	@Override
	public void onPreExecute() {
		super.onPreExecute();
		try {
			progressDialog = ProgressDialog.show(getCtx(), "", getCtx().getResources().getText(R.string.processing));
		} catch (Exception e) {

		}
	}
	
	protected void onDialogDismiss(){
		
	}
	
	@Override
	protected void onPostExecute(Object result) {
		// Result handlers and any alert dialog run before the progress dialog is cancelled. A null
		// progressDialog is absorbed by the catch.
		super.onPostExecute(result);
		try{
			progressDialog.cancel();
		} catch (Exception e){}
	}

}
