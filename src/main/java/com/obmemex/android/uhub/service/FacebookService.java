/*
 * Posts an image with a message to a Facebook album whose type is "wall", logging the user in
 * first when there is no valid session. wallPostStream stores the bitmap, description and
 * afterAction in fields. Without a session it authorizes with LoginDialogListener(WALL), whose
 * onComplete sends WALL to the handler, which calls sendMethod; with a session it calls sendMethod
 * directly. sendMethod shows the spinner and runs uploadPhoto on a new thread. uploadPhoto finds
 * or creates the album and posts the photo asynchronously. SendRequestListener then dismisses the
 * spinner and sends afterAction to the handler, where FINISH closes the activity. The three fields
 * must be set before sendMethod runs.
 */
package com.obmemex.android.uhub.service;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.obmemex.android.uhub.R;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookService implements Serializable {

	private static final long serialVersionUID = 1L;

	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	/**
	 * These permissions are requested at every authorize call.
	 */
	private static final String[] PERMISSIONS = new String[] { "publish_stream",
			"read_stream", "offline_access" };

	private Facebook mFacebook;

	private AsyncFacebookRunner mAsyncRunner;

	public static final int OTHERS = 0;

	public static final int LOGIN = 1;

	public static final int LOGOUT = 2;

	public static final int WALL = 3;
	
	public static final int FINISH = 4;

	/**
	 * This is the message code sent to the handler after a successful upload; only WALL and FINISH
	 * have an effect there.
	 */
	public int afterAction;

	private Activity context;

	private ProgressDialog mSpinner;

	private Handler handler;

	private Bundle params;
	
	public Bitmap bitmap;

    public String description;

	public FacebookService(Activity ctx) {
		context = ctx;
		mSpinner = new ProgressDialog(ctx);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setMessage(context.getString(R.string.processing));
		mFacebook = new Facebook(APP_ID);
		mAsyncRunner = new AsyncFacebookRunner(mFacebook);

		// The no-argument Handler is bound to the looper of the thread building this object, so
		// messages from the upload and listener threads are handled on that thread; codes other
		// than WALL and FINISH are ignored.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
			    super.handleMessage(msg);
				switch (msg.what) {
				case WALL:
					sendMethod();				    
					break;
					
				case FINISH:
                    context.finish();                   
                    break;
				}
			}
		};
	}

	private void login(int action) {
		mFacebook.authorize(context, PERMISSIONS, new LoginDialogListener(action));
	}

	private void logout() {
		if (mFacebook.isSessionValid()) {
			AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(mFacebook);
			asyncRunner.logout(context.getBaseContext(),
					new LogoutRequestListener());
		}
	}

	public class WallPostDialogListener implements Facebook.DialogListener {

		public void onComplete(Bundle values) {
			values.getString("post_id");
		}

		public void onFacebookError(FacebookError e) {
		}

		public void onError(DialogError e) {
		}

		public void onCancel() {
		}
	}

	public void wallPost(String name, String link, String caption, String description, int afterAction) {
		params = new Bundle();
		if (caption == null || "".equals(caption)) {
			caption = "uhub Sharing";
		}
		params.putString("link", link);
		params.putString("caption", caption);
		params.putString("description", "test description...");

		// After login, the handler receives afterAction itself, so the upload starts only when
		// afterAction is WALL.
		if (!mFacebook.isSessionValid()) {
			login(afterAction);
		} else {
		    
            Message msg = handler.obtainMessage();
            msg.what = WALL;
            handler.sendMessage(msg);
		}
	}
	
	public void wallPostStream(Bitmap bitmap, String description, int afterAction) {
	    this.bitmap = bitmap;
	    this.description = description;
	    this.afterAction = afterAction;
		
        if (!mFacebook.isSessionValid()) {
            // Logging in with WALL starts the upload once login completes; the stored afterAction
            // is kept for SendRequestListener.
            login(WALL);
        } else {         
            sendMethod();
        }
    }

	public void sendMethod() {
		mSpinner.show();
		// uploadPhoto makes blocking Graph requests, so it runs on its own thread while the
		// spinner is shown.
		new Thread(new Runnable() {
			public void run() {
				uploadPhoto();
			}
		}).start();
	}

	private void uploadPhoto() {
        String wallAlbumID = null;
        try {
			Bundle pars = new Bundle();
			byte[] data;
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument 100 has no effect on the bytes.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                data = baos.toByteArray();
            } else {
			    // Without a bitmap, the app's icon resource is uploaded instead.
			    InputStream is = context.getResources().openRawResource(
			            R.drawable.icon);
			    data = new byte[is.available()];
			    is.read(data);
            }
			pars.putByteArray("source", data);
			String response = mFacebook.request("me/albums");
			JSONObject ojo = Util.parseJson(response);
			JSONArray array = ojo.getJSONArray("data");
			// The first album whose type equals "wall", ignoring case, is used.
			for (int index = 0; index < array.length(); index++) {
				JSONObject object = array.getJSONObject(index);
				String type = object.getString("type");
				if (type.equalsIgnoreCase("wall")) {
					wallAlbumID = object.getString("id");
					break;
				}
			}
			// When no such album exists, one named "wall" is created and the id from its reply is
			// used.
			if (wallAlbumID == null) {
				//create wall album
				Bundle params = new Bundle();
		        params.putString("name", "wall");
		        params.putString("message", "wall pictures...");
		        response = mFacebook.request("me/albums", params, "POST");
		        ojo = Util.parseJson(response);
		        wallAlbumID = ojo.getString("id");
			}
			pars.putString("message", description);
			// The current date string is sent as the "uniqueid" field of each upload.
			pars.putString("uniqueid", new Date().toString());
			// The result arrives on SendRequestListener, which carries afterAction.
			mAsyncRunner.request(wallAlbumID + "/photos", pars, "POST", new SendRequestListener(
					afterAction), null);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			mSpinner.dismiss();
		} catch (IOException e) {
			e.printStackTrace();
			mSpinner.dismiss();
		} catch (JSONException e) {
			e.printStackTrace();
			mSpinner.dismiss();
		} catch (FacebookError e) {
			e.printStackTrace();
			mSpinner.dismiss();
		}
	}

	/**
	 * Passes the pending action to the handler once the user has logged in.
	 */
	private final class LoginDialogListener implements
			com.facebook.android.Facebook.DialogListener {
		
	    /**
	     * This is the handler code to send once login completes.
	     */
	    int action = 0;
	    
	    public LoginDialogListener(int action){
	        this.action = action;
	    }

	    public void onComplete(Bundle values) {
			Log.d("uhub_Facebook", "LoginDialogListener.onComplete()");

			// The stored action goes to the handler, so LoginDialogListener(WALL) starts the
			// upload after login.
			Message msg = handler.obtainMessage();
			msg.what = action;	
			handler.sendMessage(msg);	
			
		}

		public void onFacebookError(FacebookError e) {
			Log.d("uhub_Facebook", "LoginDialogListener.onFacebookError()");

		}

		public void onError(DialogError error) {
			Log.d("uhub_Facebook", "LoginDialogListener.onError()");
		}

		public void onCancel() {
			Log.d("uhub_Facebook", "LoginDialogListener.onCancel()");
		}

	}

	private class LogoutRequestListener implements AsyncFacebookRunner.RequestListener {

		public void onComplete(String response, Object state) {
			context.runOnUiThread(new Runnable() {
				public void run() {
				}
			});
			handler.post(new Runnable() {
				public void run() {
				}
			});

		}

		public void onIOException(IOException e, Object state) {
		}

		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
		}

		public void onMalformedURLException(MalformedURLException e,
				Object state) {
		}

		public void onFacebookError(FacebookError e, Object state) {
		}
	}

	public class SendRequestListener implements AsyncFacebookRunner.RequestListener {

		int action;

		public SendRequestListener(int action) {
			this.action = action;
		}

		public void onComplete(final String response, final Object state) {
			Log.d("uhub_Facebook", "SendRequestListener.onComplete()");
			// Only success forwards the action to the handler; the error callbacks below just
			// dismiss the spinner.
			mSpinner.dismiss();
			Message msg = handler.obtainMessage();
			msg.what = action;			
			handler.sendMessage(msg);
		}

		public void onIOException(final IOException e, final Object state) {
			Log.d("uhub_Facebook", "SendRequestListener.onIOException()");
			mSpinner.dismiss();
		}

		public void onFileNotFoundException(final FileNotFoundException e,
				final Object state) {
			Log.d("uhub_Facebook", "SendRequestListener.onFileNotFoundException()");
			mSpinner.dismiss();
		}

		public void onMalformedURLException(final MalformedURLException e,
				final Object state) {
			Log.d("uhub_Facebook", "SendRequestListener.onMalformedURLException()");
			mSpinner.dismiss();
		}

		public void onFacebookError(final FacebookError e, final Object state) {
			Log.d("uhub_Facebook", "SendRequestListener.onFacebookError()");
			mSpinner.dismiss();
		}
	}

}
