/*
 * Shows the local files chosen for upload, lets the user pick a cloud destination under
 * /SPACE/CLOUD, and starts the upload after a chain of checks. Pressing the upload button runs
 * getAvailableSize, then upload_now, then FileUtils.checkUpload (after the mobile-network check),
 * then optionally showUploadFileDialog, then checkFileExist, and finally showProgressBarEvents,
 * which hands the files to BackGroundLoadService and closes this screen. Each server call is an
 * AsyncServerTask whose doSuccess continues the chain. mPath holds the chosen server path
 * throughout. The destination can change later through onNewIntent when SelectUploadDestination
 * returns.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.SubMenu;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.UserSummaryResponse;
import com.obmemex.android.uhub.service.BackGroundLoadService;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;
import com.obmemex.android.uhub.util.ToastUtil;

import java.io.File;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class FileUploadInfoActivity extends AbstractFileInfoClass implements
		View.OnClickListener {

	public static boolean UPLOADING = false;

	/**
	 * Server-side root that every destination path is expected to start with; it is shown to the
	 * user as "/".
	 */
	private static final String ROOT = "/SPACE/CLOUD";

	public static final int RESULT_CODE_EXCEED_STORAGE = 50304;

	/** 下载handle */
	private DownHandler uploadHandler;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it listens for the whole life of
	 * the activity.
	 */
	private ProgressBroadcastReceiver br = new ProgressBroadcastReceiver();
	/**
	 * 是否允许上传文件大小超出最大限制
	 */
	private boolean allowUploadItemFileSize = true;

	/**
	 * 已上传的文件总字节数
	 */
	private long totalByteSent = 0;

	private long bytesent = 0;

	private long fileSize = 0;

	private File file;

	/**
	 * 选择的文件
	 */
	private ArrayList<String> fileList;

	/**
	 * 源逻辑路径
	 */
	private String logicpath;

	private int i = 0;

	private Button btnSelectDestination;

	private Button btnUploadNow;

	private ProgressDialog progressDialog;

	private AlertDialog alertDialog;

	private boolean isProgressBarShown = false;

	private TextView mDestinationView;

	private ArrayList<String> fileNameList = new ArrayList<String>();

	/**
	 * Per-file size limit in bytes, read from FileUtils.getMaxSize in onCreate.
	 */
	private double uploaditemfilesizemax;

	/**
	 * Name and formatted size of the first file over the limit only; later oversized files are not
	 * recorded.
	 */
	private String moreLargeFileName;

	private String moreLargeFileSize;

	/**
	 * Paths in this list are removed from fileList and named in a success dialog by
	 * showUploadFileDialog.
	 */
	private List<String> uploadList = new ArrayList<String>();

	private String mPath = ROOT;

	/**
	 * Quota minus usage from the server, set by getAvailableSize before upload_now runs.
	 */
	private long availableSize = 0;// 可用空间 byte

	private String uploadItemId;

	/**
	 * Passed to FileUtils.checkUploadWithMoble together with the runnable that continues the
	 * upload.
	 */
	private Handler uploadCheckHandler;

	private void sendMsg(int arg) {
		Message m = new Message();
		Bundle b = new Bundle();
		if (arg == 0) {
			b.putInt("download file total size", (int) fileSize);
			m.setData(b);
		} else if (arg == 1) {
			int temp = (int) (totalByteSent + bytesent);
			b.putInt("download file size", temp);
			m.setData(b);
		}

		if (i != 0) {
			b.putInt("download close view", i);
			m.setData(b);
		}

		if (arg == 5) {
			b.putString("com.obmemex.android.multifileselection.filename",
					file.getName());
			m.setData(b);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LogCat.d("FileUploadInfoActivity onCreate");
		// 从intent中获取上传目标路径
		String path = getPathData(getIntent());
		// The handler is created here on the UI thread so that posted work runs on it.
		uploadCheckHandler = new Handler();

		if (path != null) {
			mPath = path;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obmemex.android.uhub.AllUploadsActivity.action");
		registerReceiver(br, filter);

		uploaditemfilesizemax = FileUtils.getMaxSize(this);

		// Puts 0 under this key only when the key is absent, so an existing value is never
		// overwritten; onResume repeats the same check.
		if (!CacheManager.getCacheMap().containsKey("popup_file_chooser")) {

			CacheManager.getCacheMap().put("popup_file_chooser", 0);

		}

		fileList = getIntent().getStringArrayListExtra("com.obmemex.android.selectedfiles");
		uploadItemId = getIntent().getStringExtra("item_id");
		LogCat.d("FileUploadInfoActivity uploadItemId = " + uploadItemId);
		fileSize = 0;
		// Sums the sizes of all selected files and collects their names, while scanning for the
		// first file over the size limit.
		for (String filepath : fileList) {
			file = new File(filepath);
			fileSize += file.length();
			fileNameList.add(file.getName());
			if (file.length() > uploaditemfilesizemax && allowUploadItemFileSize) {
				allowUploadItemFileSize = false;
				moreLargeFileName = file.getName();
				// The division is on longs, so the result is whole megabytes: a 1,572,864-byte
				// file (1.5 MB) gives 1 and is shown as "1.00 MB". At 1024 MB or more it is shown
				// in GB.
				double temp = file.length() / (1024 * 1024);
				if (temp >= 1024) {
					moreLargeFileSize = new DecimalFormat("######0.00")
							.format(temp / 1024) + " GB";
				} else {
					moreLargeFileSize = new DecimalFormat("######0.00")
							.format(temp) + " MB";
				}
			}
		}
		// Stored as the list's text, for example "[/sdcard/a.jpg, /sdcard/b.jpg]"; later code only
		// tests that it is not blank.
		logicpath = fileList.toString();
		uploadHandler = new DownHandler(this);
		uploadHandler.is_upload = true;

		// A synthetic Item describes the whole selection: its name is the name list and its size
		// is the combined size.
		Item item = new Item();
		item.name = fileNameList.toString();
		item.filesize = fileSize;
		item.logicalpath = logicpath;
		setItem(item);

		super.onCreate(savedInstanceState);

		String title = String.format(getString(R.string.txt_files_to_upload),
				fileNameList.size());
		setActionbarTitle(title);

		setTitleImageGone();
	}

	private void setTitleImageGone() {
		findViewById(R.id.file_info_title_image_Row).setVisibility(View.GONE);
		findViewById(R.id.file_info_title_Rela_Layout).setVisibility(View.GONE);
		findViewById(R.id.file_info_title_line).setVisibility(View.GONE);
		findViewById(R.id.file_info_title_padding_line).setVisibility(
				View.GONE);
	}

	@Override
	protected void setInit() {
		super.setInit();

		View vrow = findViewById(R.id.file_info_updateDate_row);
		vrow.setVisibility(View.GONE);
		setReadOnlyFileNameTextView(false);
		enabledDownloadMenu(mSubMenu, false);

		btnSelectDestination = (Button) findViewById(R.id.upload_info_select_destination);
		btnUploadNow = (Button) findViewById(R.id.upload_info_upload_now);
		mDestinationView = (TextView) findViewById(R.id.upload_info_destination);
		btnSelectDestination.setOnClickListener(this);
		btnUploadNow.setOnClickListener(this);
	}

	@Override
	protected void setView() {
		// The name field shows the whole list, for example "[a.jpg, b.jpg]".
		setFileNameTextView(fileNameList.toString());
		setFileSizeTextView(fileSize);
		setFileImageView(null);
		// For a shared-folder path, "/" is shown first; loadShareUserItem replaces it
		// asynchronously with a friendlier path once the share list arrives.
		if (mPath.contains("/SPACE/CLOUD/uHub Share")) {
			loadShareUserItem(mPath);
			setDestinationView(ROOT);
		} else {
			setDestinationView(mPath);
		}
	}

	@Override
	protected void onCreateMenu(Menu menu) {
		super.onCreateMenu(menu);
		if (menu.findItem(R.string.shareTitle) != null) {
			menu.findItem(R.string.shareTitle)
					.setVisible(false);
		}
		if (menu.findItem(R.string.spacefiles_open) != null) {
			menu.findItem(R.string.spacefiles_open)
					.setVisible(false);
		}
		if (menu.findItem(R.string.down_label) != null) {
			menu.findItem(R.string.down_label)
					.setVisible(false);
		}
	}

	/**
	 * Only acts on a non-null menu; the first non-null submenu passed in is kept in mSubMenu.
	 */
	private void enabledDownloadMenu(SubMenu subMenu, boolean enabled) {
		if (subMenu != null) {
			if (mSubMenu == null) {
				mSubMenu = subMenu;
			}
			mSubMenu.findItem(R.string.down_label).setEnabled(enabled);
		}
	}

	/**
	 * A non-null path must start with ROOT: "/SPACE/CLOUD/Docs" is shown as "/Docs". A null path
	 * resets mPath to "/".
	 */
	private void setDestinationView(String path) {
		if (path != null) {
			mDestinationView.setText(path.equals(ROOT) ? "/" : path
					.substring(ROOT.length()));
		} else {
			mPath = "/";
			mDestinationView.setText(mPath);
		}
	}

	private String getPathData(Intent intent) {
		String path = intent.getStringExtra("path");
		return path;
	}

	/**
	 * 加载分享用户的存储
	 */
	void loadShareUserItem(final String path) {
		ArrayList<Object> params = new ArrayList<Object>(20);
		params.addAll(Arrays.asList("act", "shareitemlist", "parentpath",
				"/SPACE/CLOUD/uHub Share", "orderby", "name"));

		new AsyncServerTask(this) {
			@Override
			protected void doSuccess(Object result) {
				ItemListResponse itemsListResponse = (ItemListResponse) result;
				if (itemsListResponse.actionresult.isSuccess()) {
					for (Item item : itemsListResponse.items) {
						if (path.startsWith(item.logicalpath)) {
							LogCat.d("loadShareUserItem path = " + path);
							String temp = path.replace(item.email, item.name);
							temp = temp.replace(
									"uHub Share",
									FileUploadInfoActivity.this.getResources().getString(
											R.string.text_uhub_share));
							setDestinationView(temp);
							// Returns so that only the first matching shared item is used.
							return;
						}
					}
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			protected Object doSeverRequest(Object... arg)
					throws BusinessException, SocketException {
				return SpaceService.getInstance().fetchList(
						(ArrayList<Object>) arg[0]);
			}
		}.execute(params);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		setTitleImageGone();

		String path = getPathData(intent);
		Item item = (Item) intent
				.getSerializableExtra("data");

		LogCat.d("onNewIntent " + path);
		// When the intent carries a "data" item, path is used without a null check; otherwise a
		// non-blank path is required and the current destination is kept if it is missing.
		if (item != null) {
			mPath = path;
			if (path.contains("/SPACE/CLOUD/uHub Share/")) {// 共享文件夹跳转
				setDestinationView(ROOT);
				loadShareUserItem(path);
			} else {
				setDestinationView(path);
			}
		} else {
			if (path != null && StringUtils.isNotBlank(path)
					&& StringUtils.isNotBlank(logicpath)) {
				mPath = path;
				LogCat.d("onNewIntent path = " + path);
				if (path.contains("/SPACE/CLOUD/uHub Share/")) {// 共享文件夹跳转
					setDestinationView(ROOT);
					loadShareUserItem(path);
				} else {
					setDestinationView(path);
				}
			}
		}

		super.onNewIntent(intent);
	}

	@Override
	protected Bitmap remoteGetImage(String url) {
		Bitmap bmp = BitmapFactory.decodeResource(getResources(),
				R.drawable.all_files_100);
		return bmp;
	}

	@Override
	protected int getResourceId() {
		return R.layout.layout_upload_file;
	}

	@Override
	protected void openFile(Item item, boolean isFileExist) {
		// do nothing.
	}

	@Override
	public void onClick(View v) {

		final int id = v.getId();
		switch (id) {
		case R.id.upload_info_select_destination:
			selectDestinationEvent();
			break;
		case R.id.upload_info_upload_now:

			// The progress dialog is created once and reused; later steps cancel it but never set
			// the field back to null.
			if (progressDialog == null) {
				progressDialog = ProgressDialog.show(this, "", getResources()
						.getText(R.string.processing));
			}
			LogCat.d("onClick" + mPath);
			if (mPath != null && StringUtils.isNotBlank(mPath)
					&& StringUtils.isNotBlank(logicpath)) {
				// The button stays unclickable until upload_now, or the cancel button of the
				// duplicate-name dialog, re-enables it.
				btnUploadNow.setClickable(false);
				getAvailableSize(mPath);// 获取可用空间
			} else {
				ToastUtil.textToastShowLong(this, R.string.file_upload_toast);
			}
			break;
		default:
			break;
		}
	}

	private void selectDestinationEvent() {
		Intent i = new Intent(this, SelectUploadDestination.class);
		i.putExtra("com.obmemex.android.multifileselection", true);
		i.putExtra("path", mPath);
		startActivity(i);
	}

	/**
	 * Stops with a toast if ProgressUtils reports any transfer in progress. Otherwise it hands the
	 * size check to a runnable that FileUtils.checkUploadWithMoble receives along with the total
	 * size.
	 */
	private void upload_now(final String path) {
		btnUploadNow.setClickable(true);
		final int state = ProgressUtils.getInstance().getProgressState();
		if (state != 0) { // 是否有上传下载动作(0表示没有)
			ToastUtil.textToastShowLong(getApplicationContext(),
					getString(R.string.txt_upload_not_yet_complete));
			if (progressDialog != null) {
				progressDialog.cancel();
			}
		} else {
			Runnable r = new Runnable() {
				@Override
				public void run() {
					boolean sizeFlag = FileUtils.checkUpload(FileUploadInfoActivity.this,
							0, fileSize, fileList.size(), availableSize);
					
					// A false result from checkUpload lets the upload continue; a true result only
					// closes the progress dialog.
					if (!sizeFlag) {
						if (uploadList.size() > 0 || isProgressBarShown) {
							showUploadFileDialog(path);
						} else {
							checkFileExist(path);
						}
					} else {
						progressDialog.cancel();
					}
				}
			}; // 处理移动网络上传流量费用的问题
			FileUtils.checkUploadWithMoble(this, fileSize, uploadCheckHandler,
					r);
		}
	}

	/**
	 * Calls fetchUserSummary up to 3 times, stopping at the first success, and returns
	 * storagequota minus storageusage. If all three tries throw, it returns -1, which doSuccess
	 * treats as a network error and closes the activity.
	 */
	private void getAvailableSize(final String path) {
		new AsyncServerTask(this) {

			@Override
			protected void doSuccess(Object result) {
				if (result != null) {
					LogCat.d("result = " + result);
					long tmp = (Long) result;
					if (tmp == -1) {// 网络异常
						Toast.makeText(getApplicationContext(),
								R.string.async_service_task_network_title,
								Toast.LENGTH_LONG).show();
						FileUploadInfoActivity.this.finish();
					} else {
						availableSize = tmp;
						LogCat.d("availableSize = " + availableSize / 1024 / 1024
								+ "MB");
						upload_now(path);
					}
				}
			}

			@Override
			protected Object doSeverRequest(Object... arg)
					throws BusinessException, SocketException {
				long result = -1;
				int time = 3;
				// The post-decrement makes exactly three attempts, for time values 3, 2 and 1.
				while (time-- > 0) {
					try {
						UserSummaryResponse userSummaryResponse = SpaceService
								.getInstance().fetchUserSummary();
						result = (long) userSummaryResponse.userclass.storagequota
								- Long.parseLong(userSummaryResponse.user.storageusage);
						break;
					} catch (BusinessException e) {

					} catch (Exception e) {

					}
				}

				return result;
			}
		}.execute();
	}

	/**
	 * Resets the progress counters, drops each uploadList path from fileList, and recomputes
	 * fileSize from the remaining files. If anything was dropped, it shows their names before
	 * checkFileExist runs; otherwise it goes straight to checkFileExist.
	 */
	private void showUploadFileDialog(final String path) {
		String tempFileName = "";
		fileSize = 0;
		bytesent = 0;
		totalByteSent = 0;
		isProgressBarShown = false;
		this.uploadHandler.is_upload = true;
		for (String uploadfileName : uploadList) {
			if (fileList.contains(uploadfileName)) {
				fileList.remove(uploadfileName);
			}
			file = new File(uploadfileName);
			tempFileName += file.getName() + ",";
		}

		for (String filepath : fileList) {
			file = new File(filepath);
			fileSize += file.length();
		}
		if (tempFileName.length() > 0) {
			LogCat.d("upload file name : " + uploadList.toString());
			// Removes the trailing comma, so "a.jpg,b.jpg," becomes "a.jpg,b.jpg".
			tempFileName = tempFileName.substring(0,
					tempFileName.length() - 1);
			AlertDialog successDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.Success_Upload_file_dialog_title)
					.setMessage(tempFileName)
					.setNegativeButton(R.string.allUploadsActivity_dialog_yes,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									checkFileExist(path);
								}
							}).create();
			successDialog.show();
		} else {
			checkFileExist(path);
		}
	}

	/**
	 * Lists the destination folder on the server and collects the names of local files that
	 * already exist there. If any do, a warning lets the user continue or cancel; with no clashes
	 * the upload starts at once. The progress dialog is closed in both cases.
	 */
	private void checkFileExist(final String path) {

		new AsyncServerTask(this) {

			// Filled in the background by doSeverRequest and read later in doSuccess, which runs
			// after the request completes.
			StringBuffer reFileNames = new StringBuffer();

			@Override
			protected void doSuccess(Object result) {
				// The result is the destination path that doSeverRequest returned unchanged.
				final String logicalPath = result.toString();
				if (reFileNames.length() > 0) {
					String existFileNames = reFileNames.toString();
					String msgString = String.format(
							FileUploadInfoActivity.this.getString(R.string.uploadfileinfo_file_exists),
							existFileNames);
					new AlertDialog.Builder(ctx)
							.setTitle(R.string.warning)
							.setMessage(msgString)
							.setPositiveButton(R.string.btn_reminder_ok,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											showProgressBarEvents(logicalPath);
										}
									})
							.setNegativeButton(R.string.btn_reminder_cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Cancelling leaves the activity open with the upload
											// button usable again.
											dialog.dismiss();
											if (progressDialog != null) {
												progressDialog.cancel();
											}
											if (btnUploadNow != null) {
												btnUploadNow.setClickable(true);
											}
										}
									}).create().show();
				} else {
					showProgressBarEvents(logicalPath);
				}

				if (progressDialog != null) {
					progressDialog.cancel();
				}
			}

			@Override
			protected void doFailed(Object result) {
				super.doFailed(result);

				if (progressDialog != null) {
					progressDialog.cancel();
				}
			}

			@Override
			protected Object doSeverRequest(Object... arg)
					throws BusinessException, SocketException {
				String url = arg[0].toString();

				ItemListResponse respone = SpaceService.getInstance().fetchList(getRequestParams(url));
				ArrayList<String> remotedFileNames = new ArrayList<String>();
				// With a null response no names are collected, so the upload continues without a
				// warning.
				if (respone != null) {
					for (Item item : respone.items) {
						remotedFileNames.add(item.name);
					}
					reFileNames = getExistedFileNames(remotedFileNames);
					// 去掉结尾的","
					if (reFileNames.length() > 0) {
						reFileNames.deleteCharAt(reFileNames.length() - 1);
					}
				}
				return url;
			}
		}.execute(path);
	}

	/**
	 * Builds alternating key/value request parameters: list the shared items under path, ordered
	 * by name.
	 */
	public ArrayList<Object> getRequestParams(String path) {
		ArrayList<Object> params = new ArrayList<Object>(20);
		params.addAll(Arrays.asList("act", "shareitemlist", "parentpath", path,
				"orderby", "name"));
		params.add("start");
		params.add(0);
		params.add("count");
		params.add(0);
		return params;
	}

	/**
	 * Returns the names of selected files that also appear in remotedFileNames, each followed by a
	 * comma. Names are compared exactly, without their directories: local "/sdcard/a.jpg" and
	 * "/x/b.jpg", with remote ["b.jpg"], give "b.jpg,".
	 */
	public StringBuffer getExistedFileNames(ArrayList<String> remotedFileNames) {
		StringBuffer reFileNames = new StringBuffer();
		String split = ",";
		for (String filePath : fileList) {
			File tmp = new File(filePath);
			String name = tmp.getName();
			if (remotedFileNames.contains(name)) {
				reFileNames.append(name);
				reFileNames.append(split);
			}
		}
		return reFileNames;
	}

	/**
	 * Starts the background upload of fileList to the server path, passing the displayed
	 * destination text and uploadItemId. It then opens LoadFilesTabActivity with state_load 1 and
	 * finishes, so the user does not return to this screen.
	 */
	private void showProgressBarEvents(String path) {
		i = 0;
		BackGroundLoadService backGroundLoadService = new BackGroundLoadService(
				getApplicationContext());
		backGroundLoadService.onStart(fileList, path, mDestinationView
				.getText().toString(), uploadItemId);
		
		Intent intent = new Intent(this, LoadFilesTabActivity.class);
		intent.putExtra("state_load", 1);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		
		finish();
	}

	private void showNoButtonDialog(int title, int msg) {
		showNoButtonDialog(getString(title), getString(msg));
	}

	private void showNoButtonDialog(String title, String msg) {
		if (progressDialog != null) {
			progressDialog.cancel();
		}
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(this).create();
		} else {
			alertDialog.cancel();
		}
		if (title != null)
			alertDialog.setTitle(title);
		if (msg != null)
			alertDialog.setMessage(msg);
		alertDialog.show();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(br);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!CacheManager.getCacheMap().containsKey("popup_file_chooser")) {

			CacheManager.getCacheMap().put("popup_file_chooser", 0);

		}
	}

	@Override
	protected Class<?> getBackParentClazz() {
		return null;
	}

	private class ProgressBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {

				if (intent.hasExtra("upload_error")) {
					sendMsg(6);

				} else {
					bytesent = intent.getLongExtra("upload_bytesSent", 0);
					// Compares the bytes received in this broadcast plus earlier totals against
					// the combined size; a running total above fileSize triggers nothing.
					if ((bytesent + totalByteSent) < fileSize) {
						sendMsg(1);
					} else {
						if ((bytesent + totalByteSent) == fileSize) {
							sendMsg(1);
							sendMsg(2);

						}

					}
				}
			}
		}
	}
}
