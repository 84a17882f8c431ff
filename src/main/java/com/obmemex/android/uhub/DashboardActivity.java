/*
 * Home screen that greets the user, shows how many share requests are waiting and routes the
 * options menu to search, upload, settings and logout. onCreate hides the title bar, attaches a
 * listener that opens ShareRequestTabsActivity to the count and name labels, loads the upload size
 * limit into the application object on a background task and drops saved folder view choices. Each
 * onResume first consumes a "popup_file_chooser" cache flag to open the file chooser, then fetches
 * the user summary and share request count in the background and updates the labels on completion.
 * Logout clears the cache and saved password, relaunches this activity with a logout action and
 * stops any shared music player.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.obmemex.android.uhub.model.CloudSharerListResponse;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.FolderSharingService;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.XmlUtilResponseService;
import com.obmemex.android.uhub.util.AnalyticsUtils;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.gcm.GCMServerUtil;
import com.obmemex.android.uhub.view.SpaceDashBoardView;

import java.net.SocketException;

import org.apache.commons.lang.StringUtils;

public class DashboardActivity extends BaseActivity {
	/**
	 * onOptionsItemSelected dispatches on these ids, so a menu item only triggers an action if its
	 * id is one of these four values.
	 */
	private final static int ID_SEARCH = 0;
	private final static int ID_UPLOAD = 1;
	private final static int ID_SETTINGS = 2;
	private final static int ID_LOGOUT = 3;

	private TextView messageTv;
	private TextView usernameTv;
	private SpaceDashBoardView dbV;
	private SharedPreferences sp;
	/**
	 * Kept in a field so onResume can reattach it after a zero count has removed it from both
	 * labels.
	 */
	private View.OnClickListener intentToShareRequestOnclick;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		titleBarView.setVisibility(View.GONE);
		titleTextView.setVisibility(View.GONE);

		messageTv = (TextView) findViewById(R.id.dashboard_message);
		usernameTv = (TextView) findViewById(R.id.dashboard_username);
		dbV = (SpaceDashBoardView) this.findViewById(R.id.db);
		// Mode 0 is private mode; this same preference file holds the password blanked at logout
		// and the view keys removed in clearAllFolderPreferences.
		sp = getSharedPreferences("com.obmemex.android.uhub", 0);

		intentToShareRequestOnclick = new View.OnClickListener() {
			public void onClick(View v) {
				final Intent intent = new Intent(DashboardActivity.this,
						ShareRequestTabsActivity.class);
				DashboardActivity.this.startActivity(intent);
			}
		};
		messageTv.setOnClickListener(intentToShareRequestOnclick);
		usernameTv.setOnClickListener(intentToShareRequestOnclick);

		// The limit is written straight into the application object from the worker thread and
		// null is returned, so doSuccess has nothing to do.
		new AsyncServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {

				((SpaceApplication) getApplicationContext()).uploaditemfilesizemax = XmlUtilResponseService
						.getInstance("uploaditemfilesizemax",
								DashboardActivity.this)
						.getUploadItemFileSizeMax();
				return null;
			}
		}.execute();
		// Runs on every creation, right after the task is started, so view selections left over
		// from an earlier session are dropped.
		this.clearAllFolderPreferences();

		registerDevice();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The flag is removed before opening the chooser, so one set of the flag opens it on one
		// resume only.
		boolean flag = CacheManager.getCacheMap().containsKey(
				"popup_file_chooser");

		if (flag) {
			CacheManager.getCacheMap().remove("popup_file_chooser");
			this.handlerChooser();
		}

		this.dbV.refreshText();

		new AsyncServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
				// The count arrives as a string from doSeverRequest below; it is "0" whenever the
				// request failed.
				String relust = (String) result;
				String nickname = "";

				if (SpaceService.getInstance().user != null) {
					nickname = SpaceService.getInstance().user
							.getDisplayName();
				}

				// Uses the display name when it is not blank, otherwise the text before the first
				// '@' of the login username; a username with no '@' is used whole.
				DashboardActivity.this.usernameTv.setText(new StringBuilder(
						DashboardActivity.this.getResources().getString(
								R.string.hello_db))
						.append(StringUtils.isBlank(nickname) ? SpaceService
								.getInstance().username.split("@")[0]
								: nickname).toString());
				DashboardActivity.this.dbV
						.updateUserMetaData(SpaceService.getInstance().userMetaData);
				DashboardActivity.this.messageTv.setText(relust);

				// A zero count hides the label and detaches the listener from both labels, so
				// tapping the name does nothing until a later resume finds requests again.
				int messagenumber = Integer.parseInt(relust);

				if (messagenumber == 0) {
					DashboardActivity.this.messageTv
							.setVisibility(View.GONE);
					DashboardActivity.this.messageTv.setOnClickListener(null);
					DashboardActivity.this.usernameTv.setOnClickListener(null);

				} else {
					DashboardActivity.this.messageTv
							.setVisibility(View.VISIBLE);
					DashboardActivity.this.messageTv
							.setOnClickListener(DashboardActivity.this.intentToShareRequestOnclick);
					DashboardActivity.this.usernameTv
							.setOnClickListener(DashboardActivity.this.intentToShareRequestOnclick);

				}

			}

			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException {
				// Starts at "0" so any exception or non-success response below leaves the count at
				// zero and the label hidden.
				String relust = "0";
				// A failed summary fetch is only logged so the share count is still requested; the
				// greeting then uses whatever user data SpaceService already holds.
				try {
					SpaceService.getInstance().fetchUserSummary();
				} catch (Exception e) {
					e.printStackTrace();
				}
				try {
					FolderSharingService sharingService = FolderSharingService
							.getInstance();
					CloudSharerListResponse response = sharingService
							.retrieveShareRequest();

					// Only a response whose action result message is SUCCESS replaces the default
					// with its total.
					if (response != null && "SUCCESS".equals(response.actionresult.message)) {
						relust = String.valueOf(response.total);

						if ("".equals(relust)) {
							relust = "0";

						}
					}

				} catch (Exception e) {
					e.printStackTrace();
				}


				return relust;
			}

		}.execute();

	}

	@Override
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
		super.onWindowAttributesChanged(params);
	}

	@Override
	protected int getMainLayoutID() {
		return R.layout.dashboard;
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return null;
	}

	@Override
	protected CharSequence getTitleText() {
		return null;
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {
	}

	/**
	 * Returns true for every item, including ids that match no case, so the selection always
	 * counts as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menu_id = item.getItemId();
		switch (menu_id) {
		case ID_SEARCH:
			this.displaySearchBar();
			break;
		case ID_UPLOAD:
			this.handlerChooser();
			break;
		case ID_LOGOUT:
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.settingactivity_logout);
			dialog.setMessage(R.string.settingactivity_logout_confirm);
			// Logout runs only from the Yes button; the No button has no listener and just closes
			// the dialog.
			dialog.setPositiveButton(R.string.allUploadsActivity_dialog_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {

							DashboardActivity.this.logoutHandlerIntent();
						}
					});
			dialog.setNegativeButton(R.string.allUploadsActivity_dialog_no,
					null);
			dialog.create().show();
			break;
		case ID_SETTINGS:
			// Jump to Setting page
			final Intent intent = new Intent(this, SettingTabActivity.class);
			this.startActivity(intent);
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {

		// Back sends the user to the home screen instead of finishing, so the dashboard stays
		// alive in its task.
		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		this.startActivity(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key events reach the dashboard view first and then get the default handling, whose
		// result is returned.
		this.dbV.onKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	private void logoutHandlerIntent() {

		new AnalyticsUtils(this, "Logout").autoTrack();
		// Clearing the cache on its own thread does not hold up the logout steps that follow.
		new Thread(new Runnable(

		) {
			@Override
			public void run() {
				CacheManager.getCacheMap().clear();
			}
		}).start();

		this.sp.edit().putString("password", "").commit();

		// CLEAR_TOP with SINGLE_TOP removes activities above an existing dashboard in the task so
		// it receives the logout intent rather than a new copy being stacked.
		final Intent intent = new Intent(this, DashboardActivity.class);
		intent.setAction("com.obmemex.android.uhub.action.logout");
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);

		GCMServerUtil.unregisterDevice(getApplicationContext());

		this.finish();

		// Close MediaPlayer
		if (MusicPlayerActivity.mMediaPlayer != null
				&& MusicPlayerActivity.mMediaPlayer.isPlaying()) {
			NotificationManager mNotificationManager = (NotificationManager) this
					.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager
					.cancel(66677899);
			MusicPlayerActivity.mMediaPlayer.stop();
			MusicPlayerActivity.mMediaPlayer.release();
			MusicPlayerActivity.mMediaPlayer = null;
			JukeboxActivity.index = -1;
			MusicPlayerActivity.index = -1;
		}

	}

	private void registerDevice() {
	}

	/**
	 * The first three keys are prefixed with the current username, so only that user's entries go;
	 * the tab index and selection keys are shared and removed for any user.
	 */
	private void clearAllFolderPreferences() {
		final SharedPreferences.Editor editor = this.sp.edit();
		editor.remove(SpaceService.getInstance().username
				+ "IMAGE_VIEW_SELECTION_PATH_all");
		editor.remove(SpaceService.getInstance().username
				+ "com.obmemex.android.photolist.current_view_type");
		editor.remove(SpaceService.getInstance().username
				+ "FILE_VIEW_SELECTION_SUBFOLDER");
		editor.remove(VideoTabsActivity.class.getName()
				+ "tab_index");
		editor.remove(MusicTabsActivity.class.getName()
				+ "tab_index");
		editor.remove(GalleryTabActivity.class.getName()
				+ "tab_index");
		editor.remove("com.obmemex.android.videolist.selection");
		editor.remove("music.view.selection.subfolder0");
		editor.remove("com.obmemex.android.musiclist.selection");
		editor.commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the dashboard view's background after the activity is torn down.
		this.dbV.recycleBg();
		System.gc();

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);
		// Lets the dashboard view adjust itself to the new screen configuration.
		this.dbV.onScreenChanged(this);
	}
}
