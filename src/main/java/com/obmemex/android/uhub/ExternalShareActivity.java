/*
 * Lets another app share files into the cloud space by first logging in with the username and
 * password stored in this app's preferences, then handing the shared file paths to the upload
 * screen. onCreate checks the stored credentials, autoLogin picks HTTP or HTTPS, rewrites the
 * static SpaceService host fields and runs the login on a BlockingServerTask, and only a
 * successful login with a session id reaches startShareFile. That method collects paths through
 * getShareFilePathList and addFilePath, then finishes this activity whatever the outcome.
 */
package com.obmemex.android.uhub;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.widget.Toast;

import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.util.AnalyticsUtils;
import com.obmemex.android.uhub.util.BlockingServerTask;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;

public class ExternalShareActivity extends Activity {

	private SharedPreferences sp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		/**
		 * 1.auto login
		 */
		sp = getSharedPreferences("com.obmemex.android.uhub", Context.MODE_PRIVATE);
		// Auto login runs only when both stored values are non-blank; otherwise the user is told
		// to log in and the activity closes without contacting the server.
		if (StringUtils.isNotBlank(sp.getString("username", "")) && StringUtils.isNotBlank(sp.getString("password", ""))) {
			autoLogin();
		} else {//no username password in SharedPreferences
			Toast.makeText(this, "Please login!", Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}

	private void autoLogin() {
		new AnalyticsUtils(this, "Login").autoTrack();
		String US_NAME = sp.getString("username", "");
		String PS_WORD = sp.getString("password", "");
		sp.edit().putString("username", US_NAME).commit();
		sp.edit().putString("password", PS_WORD).commit();
			/**
			 * Check networkType
			 */
			if (US_NAME.contains("@uat")) {
				// A username containing "@uat" selects plain HTTP, and the suffix is removed
				// before login, so "bob@uat" logs in as "bob".
				Constants.IS_HTTPS = false;
				/**
				 * remove @uat
				 */
				US_NAME = US_NAME.replace("@uat", "");
			} else {
				Constants.IS_HTTPS = true;
			}
			/**
			 * Network Type and API add protocol
			 */
			SpaceService.API_PURE_HOST = Constants.IS_HTTPS ? "service.example" : "staging.example";
			String httpsOrHttp = Constants.IS_HTTPS ? "https://" : "http://";
			SpaceService.API_HOST = new StringBuilder(httpsOrHttp).append(SpaceService.API_PURE_HOST).toString();
			SpaceService.BASE_URL = new StringBuilder(SpaceService.API_HOST).append("/cloud/xml").toString();
			// The stripped username and the password arrive in doSeverRequest as params[0] and
			// params[1].
			new BlockingServerTask(this) {

				@Override
				protected Object doSeverRequest(Object... params) throws BusinessException {
					SpaceService.getInstance().login((String) params[0], (String) params[1]);
					SpaceService.getInstance().fetchUserSummary();
					//exception handle
					Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

						@Override
						public void uncaughtException(Thread thread, Throwable ex) {
							ToastUtil.textToastShowLong(ExternalShareActivity.this.getApplicationContext(), R.string.async_service_task_service_title);
						}
					});
					return null;
				}

				@Override
				protected void doUsernamePasswordNotCorrectException(UsernamePasswordNotCorrectException e) {
					Toast.makeText(ctx, R.string.login_error, Toast.LENGTH_SHORT).show();
					ExternalShareActivity.this.finish();
				}

				@Override
				protected void doSuccess(Object t) {
					// Sharing continues only when login left a session id; otherwise the activity
					// stays open with nothing started.
					if (SpaceService.getInstance().sid != null) {
						startShareFile();
					}
				}
			}.execute(US_NAME, PS_WORD);
	}

	/**
	 * finish() at the end runs on both branches, so this activity leaves the back stack whether or
	 * not the upload screen was opened.
	 */
	private void startShareFile() {
		Intent handIntent = new Intent();
		handIntent.setClass(this, FileUploadInfoActivity.class);
		ArrayList<String> pathList = getShareFilePathList();
		if (pathList.size() > 0) {
			handIntent.putStringArrayListExtra("com.obmemex.android.selectedfiles", pathList);
			handIntent.putExtra("path", "/SPACE/CLOUD");
			startActivity(handIntent);
		} else {
			ToastUtil.textToastShowLong(this, R.string.text_can_not_share_type_file);
		}
		/**
		 * Remove History
		 */
		finish();
	}

	/**
	 * ACTION_SEND reads one EXTRA_STREAM URI, and a text-only share shows a message and adds
	 * nothing. ACTION_SEND_MULTIPLE adds every streamed URI. Any other action returns an empty
	 * list.
	 */
	private ArrayList<String> getShareFilePathList() {
		ArrayList<String> mShareFilePathList = new ArrayList<String>();
		Intent intent = getIntent();
		if (Intent.ACTION_SEND.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				addFilePath(uri, mShareFilePathList);
				if (mShareFilePathList.size()==0) {
					ToastUtil.textToastShowLong(this, R.string.text_can_not_share_type_file);
				}
			} else if (extras.containsKey(Intent.EXTRA_TEXT)) {
				ToastUtil.textToastShowLong(this, R.string.text_can_not_share_type_file);
			}
		} else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
			Bundle extras = intent.getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				ArrayList<Parcelable> mList = extras.getParcelableArrayList(Intent.EXTRA_STREAM);
				for (Parcelable pa : mList) {
					Uri uri = (Uri) pa;
					addFilePath(uri, mShareFilePathList);
				}
			}
		}
		return mShareFilePathList;
	}

	private void addFilePath(Uri uri, ArrayList<String> mShareFilePathList) {
		if (uri != null && !StringUtils.isBlank(uri.toString())) {
			String scheme = uri.getScheme();
			//File Browser:content
			if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
				ContentResolver cr = getContentResolver();
				Cursor c = cr.query(uri, null, null, null, null);
				if (c == null) {
					return;
				}
				c.moveToFirst();
				String filePath = null;
				try {
					// If the provider has no DATA column, the exception is swallowed, filePath
					// stays null and the URI is skipped.
					filePath = c.getString(c.getColumnIndexOrThrow(android.provider.MediaStore.MediaColumns.DATA));
				} catch (Exception e) {

				}
				if (filePath != null) {
					mShareFilePathList.add(filePath);
				}
				c.close();
				//File Window: file
			} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
				LogCat.d("uri.toString() = " + uri.toString());
				String s = uri.toString().replace("file://", "");
				try {
					String filePath = URLDecoder.decode(s, "utf-8");
					mShareFilePathList.add(filePath);
				} catch (UnsupportedEncodingException e) {
				}
			}
		}
	}
}
