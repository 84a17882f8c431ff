/*
 * Runs a server request on a background thread and turns each kind of failure into a progress
 * message, which the UI thread maps to a handler. doInBackground calls the subclass's
 * doSeverRequest and publishes an (int code, exception) pair if it throws; onProgressUpdate
 * switches on that code. Most handlers show an alert through showAlertDialog. onPostExecute then
 * calls doSuccess or doFailed, followed by done. A static counter shared by all tasks lets only
 * one of their alert dialogs show at a time.
 */
package com.obmemex.android.uhub.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.service.AccountNotActivatedException;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.HttpException;
import com.obmemex.android.uhub.service.NetworkException;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.service.XMLParserException;
import com.obmemex.android.uhub.service.exception.DeleteFailedException;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;

import java.net.SocketException;

/**
 * Extend Async Task, show an alert dialog when the background request
 * fails.<br>
 * This class is an abstract class, and implements for doSeverRequest().
 * 
 * 
 */
public abstract class AsyncServerTask extends
		com.obmemex.android.uhub.gallery.AsyncTask<Object, Object, Object> {

	/**
	 * Progress codes sent as values[0] by doInBackground and matched in onProgressUpdate; each
	 * code selects one handler.
	 */
	public static final int PROGRESS_HTTP_EXCEPTION = 0;

	public static final int PROGRESS_NETWORK_EXCEPTION = 1;

	public static final int PROGRESS_XML_PARSER_EXCEPTION = 2;

	public static final int PROGRESS_USERNAME_PASSWORD_EXCEPTION = 3;
	public static final int PROGRESS_BUSSINESS_EXCEPTION = 4;
	public static final int PROGRESS_OTHER_EXCEPTION = 5;
	public static final int PROGRESS_ACCOUNT_NOT_ACTIVATED = 6;
	public static final int PROGRESS_NOT_REGISTERED = 7;
	public static final int PROGRESS_NETWORK_CONNECTION_EXCEPTION = 8;
	public static final int DELETE_FILE_EXCEPTION = 9;

	/**
	 * Set only after doSeverRequest returns without throwing; onPostExecute reads it to choose
	 * doSuccess or doFailed.
	 */
	private boolean isScuess = false;

	// The dialog cound be only one
	private static int currentDialogNum = 0;

	protected Context ctx;

	private AlertDialog alertDialog;

	public AsyncServerTask(Context ctx) {
		this.ctx = ctx;
	}
	
	public Context getCtx(){
		return ctx;
	}

	@Override
	protected Object doInBackground(Object... params) {

		Object result = null;
		try {

			result = doSeverRequest(params);
			isScuess = true;

		} catch (HttpException e) {
			publishProgress(PROGRESS_HTTP_EXCEPTION, e);
		} catch (NetworkException e) {
			publishProgress(PROGRESS_NETWORK_EXCEPTION, e);
		} catch (XMLParserException e) {
			publishProgress(PROGRESS_XML_PARSER_EXCEPTION, e);
		} catch (UsernamePasswordNotCorrectException e) {
			publishProgress(PROGRESS_USERNAME_PASSWORD_EXCEPTION, e);
		} catch (AccountNotActivatedException e) {
			publishProgress(PROGRESS_ACCOUNT_NOT_ACTIVATED, e);
		} catch(NotRegisteredException e){
			publishProgress(PROGRESS_NOT_REGISTERED, e);
		} catch (DeleteFailedException e) {
			publishProgress(DELETE_FILE_EXCEPTION, e);
		} catch (BusinessException e) {
			publishProgress(PROGRESS_BUSSINESS_EXCEPTION, e);
		} catch (SocketException e){
			publishProgress(PROGRESS_NETWORK_CONNECTION_EXCEPTION, e);
		} catch (Exception e) {
			e.printStackTrace();
			publishProgress(PROGRESS_OTHER_EXCEPTION, e);
		}

		// On failure result is still null, and that null is what doFailed and done receive.
		return result;
	}

	@Override
	protected void onPostExecute(Object result) {
		if (isScuess)
			doSuccess(result);
		else
			doFailed(result);
		// done runs after either branch, so common cleanup belongs there.
		done(result);
	}
	
	protected void done(Object result){
		
	}
	
	protected void doFailed(Object result){
		
	}

	protected abstract Object doSeverRequest(Object... params)
			throws BusinessException, SocketException;

	protected abstract void doSuccess(Object result);

	protected void showAlertDialog(String title, String msg) {
		// The counter is static, so while any task's dialog is open, later requests are dropped,
		// not queued.
		if (currentDialogNum <= 0) {
			currentDialogNum++;
			try {
				if (alertDialog == null) {

					Context c = this.ctx;
					// For a child activity the builder uses its parent activity as the context.
					if (c instanceof Activity) {

						Activity activty = (Activity) this.ctx;
						if (activty.isChild()) {
							c = activty.getParent();
						}

					}

					alertDialog = new AlertDialog.Builder(c).setCancelable(true)
							.create();
				} else {
					// A dialog this task already built is cancelled, then given the new title and
					// message.
					alertDialog.cancel();
				}

				alertDialog.setTitle(title);
				alertDialog.setMessage(msg);
				alertDialog.show();

				// Dismissing resets the shared counter, which lets the next dialog from any task
				// appear.
				alertDialog
						.setOnDismissListener(new DialogInterface.OnDismissListener() {

							@Override
							public void onDismiss(DialogInterface dialog) {
								currentDialogNum = 0;
							}
						});

			} catch (Exception e) {
				e.printStackTrace();
				currentDialogNum = 0;
			}
		}

	}

	@Override
	protected void onProgressUpdate(Object... values) {
		super.onProgressUpdate(values);
		// values[0] is the Integer code and values[1] the exception published by doInBackground.
		int progressping = (Integer) values[0];
		switch (progressping) {
		case PROGRESS_HTTP_EXCEPTION:
			doHttpException((HttpException) values[1]);
			break;
		case PROGRESS_NETWORK_EXCEPTION:
			doNetworkException((NetworkException) values[1]);
			break;
		case PROGRESS_XML_PARSER_EXCEPTION:
			doXMLParserException((XMLParserException) values[1]);
			break;
		case PROGRESS_USERNAME_PASSWORD_EXCEPTION:
			doUsernamePasswordNotCorrectException((UsernamePasswordNotCorrectException) values[1]);
			break;
		case PROGRESS_BUSSINESS_EXCEPTION:
			doBusinessException((BusinessException) values[1]);
			break;
		case PROGRESS_OTHER_EXCEPTION:
			doOtherException((Exception) values[1]);
			break;
		case PROGRESS_ACCOUNT_NOT_ACTIVATED:
			doAccountNotActivatedException((AccountNotActivatedException) values[1]);
			break;
		case PROGRESS_NOT_REGISTERED:
			doNotRegisteredException((NotRegisteredException) values[1]);
			break;
		case PROGRESS_NETWORK_CONNECTION_EXCEPTION:
			// The SocketException is not passed on; a new NetworkException routes it to the usual
			// network alert.
			doNetworkException(new NetworkException());
			break;
		case DELETE_FILE_EXCEPTION:
			doDeleteException();
			break;
		default:
			break;
		}
	}

	protected void doOtherException(Exception e) {

		// Shows only the service title, with an empty message.
		showAlertDialog(
				ctx.getResources().getString(
						R.string.async_service_task_service_title), "");

	}

	protected void doBusinessException(BusinessException e) {
		// Message order: content text, e.getMessage(), error-code label, result code, a comma,
		// then the retry text.
		showAlertDialog(
				ctx.getResources().getString(
						R.string.async_service_task_service_title), ctx.getString(R.string.async_service_task_message_content) + e.getMessage()+ctx.getString(R.string.async_service_task_error_code)
						+e.getResultcode() + ","+ctx.getString(R.string.async_service_task_again));
	}

	/**
	 * This handler and the next two are empty, so these failures show no alert unless a subclass
	 * overrides them.
	 */
	protected void doUsernamePasswordNotCorrectException(
			UsernamePasswordNotCorrectException e) {

	}

	protected void doAccountNotActivatedException(AccountNotActivatedException e) {
	}

	protected void doNotRegisteredException(
			NotRegisteredException e) {
		
	}

	protected void doHttpException(HttpException e) {
		showAlertDialog(
				ctx.getResources().getString(
						R.string.async_service_task_service_title), ctx.getString(R.string.async_service_task_code) + e.httpStatusCode);
	}

	protected void doNetworkException(NetworkException e) {
		showAlertDialog(
				ctx.getResources().getString(
						R.string.async_service_task_network_title),
				ctx.getString(R.string.async_service_task_network_content));
	}

	protected void doXMLParserException(XMLParserException e) {
		// XML parse errors use the error title but reuse the network content text.
		showAlertDialog(
				ctx.getResources().getString(
						R.string.async_service_task_error_title),
				ctx.getString(R.string.async_service_task_network_content));
	}
	
	protected void doDeleteException() {
		showAlertDialog(
				ctx.getResources().getString(
						R.string.async_service_task_common_error_title),
				ctx.getString(R.string.delete_file_error));
	}

}
