/*
 * Keeps one shared transfer-status notification and progress value for the app. updateloadNumbers
 * counts upload and download records from DataBaseUtils and builds a RemoteViews notification
 * showing "done/total" for each direction, or cancels it when there are none. setProgress
 * broadcasts a percentage on ACTION and reposts the notification built last. sendNotification
 * depends on the manager and notification fields that updateloadNumbers assigns, so startProgress
 * or updateloadNumbers must run before setProgress.
 */
package com.obmemex.android.uhub.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.obmemex.android.uhub.DashBoardTabsActivity;
import com.obmemex.android.uhub.LoadFilesTabActivity;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.model.FileInfo;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class ProgressUtils {

	private static ProgressUtils instance = null;
	private String path = "";
	public static final String ACTION = "com.obmemex.ubub.progress";
	private Item mItem = null;
	/**
	 * Stays -1 until setProgress accepts a value.
	 */
	private int progress = -1;
	public static final int STATE_DOWNLOAD = 2;
	public static final int STATE_UPLOAD = 1;
	public static final int STATE_UPLOAD_FAIL = 11;
	public static final int STATE_STOP = -1;
	public static final int NOTHING = 0;
	private int min = 0;
	private int max = 100;
	private int upOrDown = 0;
	private RemoteViews contentView = null;
	private Notification notification = null;
	private NotificationManager manager = null;
	private PendingIntent pIntent = null;
	private String mFileName = "";
	private long mFileSize = 0;
	private long mFileCurrentSize = 0;
	private boolean needShow = true;

	public static final String FILE = "FILE";
	public static final String FOLDER = "FOLDER";
	public static final String PHOTO = "PHOTO";
	public static final String VIDEO = "VIDEO";
	public static final String SHAREPHOTO = "SHAREPHOTO";
	public static final String AUDIO = "AUDIO";
	public static final int NOTIFICATION_ID = 301;
	private ItemListResponse respT;

	public static final int CELLULAR_REQUEST = 5;

	public void setPath(String path) {
		this.path = path;
	}

	public void setmItem(Item mItem) {
		this.mItem = mItem;
	}

	public void setFileInfo(String fileName, long fileCurrentSize, long fileSize) {
	}

	private void updateFileInfo(Context context, int persent) {
	}

	public static ProgressUtils getInstance() {
		if (instance == null) {
			instance = new ProgressUtils();
		}
		return instance;
	}

	private ProgressUtils() {
	}

	/**
	 * The state argument is not used; this always refreshes the counts, shows a toast if all
	 * transfers are done, and returns 0.
	 */
	public int startProgress(Context context, int state) {
		updateloadNumbers(context);
		return 0;
	}

	/**
	 * Accepts 0 to 100 inclusive; 101 or -5 returns -1 with no broadcast and no change to
	 * progress.
	 */
	public int setProgress(Context context, int persent) {
		if ((persent < min) || (persent > max)) {
			return -1;
		}
		progress = persent;
		Intent intent = new Intent();
		intent.setAction(ACTION);
		intent.putExtra("progress", persent);

		context.sendBroadcast(intent);
		sendNotification();
		return 0;
	}

	/**
	 * A record with loadStatus 1 counts as an upload and any other value as a download. A record
	 * counts as finished when isPause is 3 or currentSize equals totalSize, so a record with
	 * totalSize 0 and nothing transferred counts as finished.
	 */
	public void updateloadNumbers(Context context, boolean showtoast) {
		int unum1 = 0;
		int nums1 = 0;
		int unum2 = 0;
		int nums2 = 0;
		ArrayList<FileInfo> fileinfos = DataBaseUtils.getInstance(context).queryAll();
		for (int i = 0; i < fileinfos.size(); i++) {
			FileInfo info = fileinfos.get(i);
			if (info.loadStatus == 1) {
				unum1++;
				if((info.isPause==3)||(info.currentSize==info.totalSize)){
					nums1++;
				}
				
			} else {
				unum2++;
				if((info.isPause==3)||(info.currentSize==info.totalSize)){
					nums2++;
				}
				
			}
		}
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notification = new Notification();
		contentView = new RemoteViews(context.getPackageName(), R.layout.notification_load);
		Intent intent = new Intent(context, LoadFilesTabActivity.class);
		// Opens the upload tab (1) when any upload exists or there are no downloads, and the
		// download tab (2) only when every record is a download.
		if (unum1 > 0 || unum2 == 0) {
			intent.putExtra("state_load", 1);
		} else {
			intent.putExtra("state_load", 2);
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pIntent = PendingIntent.getActivity(context, 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
		if (unum1 != 0 || unum2 != 0) {
			if (unum1 == 0) {
				contentView.setViewVisibility(R.id.upload, View.GONE);
			} else {
				contentView.setViewVisibility(R.id.upload, View.VISIBLE);
			}
			String strup = context.getResources().getString(R.string.nav_upload);
			contentView.setTextViewText(R.id.upload, strup + ":" + nums1 + "/" + unum1);

			if (unum2 == 0) {
				contentView.setViewVisibility(R.id.download, View.GONE);
			} else {
				contentView.setViewVisibility(R.id.download, View.VISIBLE);
			}
			boolean show = false;
			String showg = "";
			// When every counted transfer is finished, for example 2/2 uploads and 0/0 downloads,
			// the completion toast is shown if showtoast is set.
			if (unum2 == nums2 && unum1 == nums1) {
				show = true;
				showg = context.getString(R.string.load_up_down) + " ";
			}
			if (show && showtoast)
				ToastUtil.textToastShowLong(context, showg + context.getString(R.string.load_completed));
			strup = context.getResources().getString(R.string.down_label);
			contentView.setTextViewText(R.id.download, strup + ":" + nums2 + "/" + unum2);
			notification.icon = R.drawable.icon;// small icon
			notification.contentView = contentView;
			notification.contentIntent = pIntent;
			sendNotification();
		} else {
			cancelNotification(context);
		}
	}

	/**
	 * Refreshes the counts and shows the completion toast when everything is finished.
	 */
	public void updateloadNumbers(Context context) {
		updateloadNumbers(context, true);
	}

	/**
	 * Cancels id 301, the same value as NOTIFICATION_ID that sendNotification posts under.
	 */
	public void cancelNotification(Context context) {
		manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.cancel(301);

		}
	}

	/**
	 * Posts only when DashBoardTabsActivity allows it; the needShow flag is not consulted.
	 */
	public void sendNotification() {
		if (DashBoardTabsActivity.shouldShowNotification())
			manager.notify(301, notification);
	}

	public void showNotification(Boolean b) {
		needShow = b;
	}

	public void stopProgress(Context context) {
		updateloadNumbers(context);
	}

	public int getProgress() {
		return progress;
	}

	public int getProgressState() {

		return 0;
	}

	public int getLoadState() {
		return upOrDown;
	}

	public void setViewText(int viewId, String text) {
	}

	/**
	 * Picks the largest unit below 1024 of the next. For example, 1536 gives "1.50KB" and 500
	 * gives "500.00B". The "#.00" pattern prints no leading zero, so 0 gives ".00B".
	 */
	public String formetFileSize(long fileS) {// 轉換文件大小
		DecimalFormat df = new DecimalFormat("#.00");
		String fileSizeString = "";
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "KB";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / (1024 * 1024)) + "MB";
		} else {
			fileSizeString = df.format((double) fileS / (1024 * 1024 * 1024)) + "GB";
		}
		return fileSizeString;
	}
}
