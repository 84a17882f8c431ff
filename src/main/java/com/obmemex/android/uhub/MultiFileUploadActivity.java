/*
 * Uploads several local files, whose paths come in the launching intent, into a folder of the
 * user's cloud space. onCreate sums the file sizes and records the first file over the server's
 * per-file limit. A target path, arriving at launch or later through onNewIntent, arms the upload
 * button in handleUpload. A click checks the size rules, checkFileExist asks the server about name
 * clashes, and showProgressBarEvents uploads the files one at a time. Progress arrives as
 * broadcasts, and sendMsg forwards it as numbered messages to a DownHandler; bytesent,
 * totalByteSent, fileSize and i are shared between these paths.
 */
package com.obmemex.android.uhub;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.CacheManager;
import com.obmemex.android.uhub.service.ItemService;
import com.obmemex.android.uhub.service.NetworkException;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.UploadService;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.net.SocketException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 多文件上传
 */
public class MultiFileUploadActivity extends BaseActivity {
	/**
	 * 服务器返回的错误代码
	 * 当用户空间超过上限时的错误代码
	 */
	public static final int RESULT_CODE_EXCEED_STORAGE = 50304;
	
	/**
	 * Prefix that handleUpload strips from the target path for display: "/SPACE/CLOUD/docs" shows
	 * as "/docs", and the bare prefix shows as "/".
	 */
	private static final String ROOT = "/SPACE/CLOUD";

	private ProgressDialog progressDialog; 
	private TextView fileupload_filename; // UI
	private TextView fileupload_filesize; // UI
	private TextView fileupload_location; // UI
	private TextView fileupload_filepath; // UI
	private TextView fileupload_select_path; // UI
	/**
	 * 选择文件
	 */
	private Button fileupload_choose;
	
	/**
	 * <pre>
	 * 重新选择上传的文件
	 * 用于点击“上传至”后，跳转到的文件系统的目录选择页面。
	 * </pre>
	 * 
	 */
	private Button fileupload_rechoose;
	/**
	 * 立即上传
	 */
	private Button fileupload_upload_now;
	
	private DownHandler uploadHandler;
	
	private ProgressBroadcastReceiver br = new ProgressBroadcastReceiver();
	
	/**
	 * Bytes sent for the current file, taken from the latest broadcast; totalByteSent below holds
	 * the sum for files already finished.
	 */
	private long bytesent = 0;
	
	/**
	 * Tick counter for message 4 in showCloseTip, reset to 0 before each upload run; while it is
	 * non-zero, sendMsg attaches it to every message.
	 */
	private int i = 0;
	
	/**
	 * Total bytes of the files still in fileList, recomputed in showUploadFileDialog after
	 * uploaded files are dropped.
	 */
	private long fileSize = 0;
	
	/**
	 * Absolute paths from the launching intent; showUploadFileDialog removes entries already
	 * uploaded, while fileNameList keeps the original count.
	 */
	private ArrayList<String> fileList;
	private ArrayList<String> fileNameList = new ArrayList<String>();
	private File file;
	private String logicpath;
	private long totalByteSent = 0;
	private AlertDialog alertDialog;
	/**
	 * Set once message 0 has been sent, so the total is sent only once per run; a later click then
	 * goes through showUploadFileDialog.
	 */
	private boolean isProgressBarShown = false;
	
	/**
	 * 检查上传文件的是否超过服务器允许的单个文件最大体积<br>
	 * 当点击“立即上传”的按钮时检查
	 */
	private boolean allowUploadItemFileSize = true;
	/**
	 * 从云盘获得的单个文件的大小的最大值
	 */
	private double uploaditemfilesizemax;
	/**
	 * 当出现{@link #allowUploadItemFileSize} 为false的情况下，显示的页面提示信息的文件名
	 */
	private String moreLargeFileName;
	/** 
	 * 当出现{@link #allowUploadItemFileSize} 为false的情况下，显示的页面提示信息的文件大小<br>
	 * 单位MB或GB
	 */
	private String moreLargeFileSize;
	
	/**
	 * {@link #showUploadFileDialog(String)}中使用，在点击<br>
	 * “立即上传”后，用于标记已经上传的文件
	 */
	private List<String> uploadList = new ArrayList<String>();
	
	/**
	 * Builds a message whose what is the type. Type 0 carries the total size, type 1 carries
	 * totalByteSent plus bytesent, and type 5 carries the current file name. Any type also carries
	 * the tick i while it is non-zero. Sizes are cast to int, so byte counts above 2^31-1 do not
	 * fit and wrap.
	 */
	private void sendMsg(int type) {
		Message msg = new Message();
		Bundle b = new Bundle();
		if ( type == 0) {
			b.putInt("download file total size", (int)fileSize);
			msg.setData(b);			
		} else if (type == 1) {
			b.putInt("download file size", (int)(totalByteSent + bytesent));
			msg.setData(b);			
		} 
		
		if (i != 0) {
			b.putInt("download close view", i);
			msg.setData(b);
		}
		
		if (type == 5) {
			b.putString("com.obmemex.android.multifileselection.filename", file.getName());	
			msg.setData(b);		
		}
		
		msg.what = type;
		uploadHandler.sendMessage(msg);			
	}
	
	/**
	 * Blocks the calling thread: it waits one second, then sends message 4 once a second with i
	 * rising by one until it reaches 4, which gives four ticks when i starts at 0. Its callers run
	 * it from the upload task or from a new Thread, never directly from a click.
	 */
	private void showCloseTip() {
		try {
			Thread.sleep(1000);		
			boolean flag = false;
			while (!flag) {		
				i++;
				sendMsg(4);
				if (i >= 4)
					flag = true;
		
				Thread.sleep(1000);
			}			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}			
	}
	
	/**
	 * 文件的大小检查以及获得文件名称
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The name list is refilled on each create, and the per-file limit is read from the
		// application object before any size check below.
		this.fileNameList.clear();
		// 取回服务器端返回的数值(文件最大容量)
		uploaditemfilesizemax = ((SpaceApplication) this.getApplicationContext()).uploaditemfilesizemax;
		super.onCreate(savedInstanceState);
		
		// Marker key in the shared CacheManager map; it is added here and in onResume, and removed
		// after the last file of a run uploads.
		if (!CacheManager.getCacheMap().containsKey(
				"popup_file_chooser")) {
			CacheManager.getCacheMap().put(
					"popup_file_chooser", 0);
		}
		
		this.fileupload_filename = (TextView) findViewById(R.id.fileupload_filename);
		this.fileupload_filesize = (TextView) findViewById(R.id.fileupload_filesize);
		this.fileupload_location = (TextView) findViewById(R.id.fileupload_location);
		this.fileupload_filepath = (TextView) findViewById(R.id.fileupload_filepath);	
		this.fileupload_select_path = (TextView) this.findViewById(R.id.fileupload_select_path);		
		this.fileupload_choose = (Button) findViewById(R.id.fileupload_choose);
		this.fileupload_rechoose = (Button) findViewById(R.id.fileupload_rechoose);
		this.fileupload_upload_now = (Button) findViewById(R.id.fileupload_upload_now);
		
		this.fileupload_choose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MultiFileUploadActivity.this,
						HomePCActivity.class);
				intent.putExtra("com.obmemex.android.multifileselection", true);
				MultiFileUploadActivity.this.startActivity(intent);
			}
		});
		
		Intent intent = this.getIntent();		
		
		// The extra is required: iterating a null list would throw.
		fileList = intent.getStringArrayListExtra("com.obmemex.android.selectedfiles");
		
		Iterator elementIter = fileList.iterator();
		Log.d("PCCW_uHub", "fileList----------------" + fileList.toString());
		this.fileSize = 0;
	
		while(elementIter.hasNext()){
			String e = (String)elementIter.next();
			file = new File(e);
			this.fileSize += file.length();
			fileNameList.add(file.getName());
			
			// 检查文件大小，点击了“立即上传”后进行检查
			if(file.length() > uploaditemfilesizemax &&allowUploadItemFileSize){
				allowUploadItemFileSize = false;
				moreLargeFileName = file.getName();
				double fileSizeM = file.length()/(1024*1024);
				if(fileSizeM >= 1024){
					moreLargeFileSize = new DecimalFormat("######0.00").format(fileSizeM/1024) +" GB";
				} else {
					moreLargeFileSize = new DecimalFormat("######0.00").format(fileSizeM) + " MB";
				}
			}
			
		}

		this.fileupload_filename.setText(fileNameList.toString());
		this.fileupload_filesize.setText(FileUtils.getInstance().showExactFileSize(fileSize));
		this.fileupload_location.setText("space");		
		this.fileupload_filepath.setText(fileList.toString());
		// Only tested for being non-blank in handleUpload.
		this.logicpath = fileList.toString();
		
		String path = getIntent().getStringExtra("path");
		if (path != null) {
			handleUpload(path);
		}			
		
		// The receiver stays registered until onDestroy unregisters it.
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obmemex.android.uhub.AllUploadsActivity.action");
		registerReceiver(br, filter);	
		uploadHandler = new DownHandler(MultiFileUploadActivity.this);
		uploadHandler.is_upload = true;
	}

	@Override
	protected int getMainLayoutID() {
		return R.layout.fileupload;
	}

	@Override
	protected CharSequence getTitleButtonText() {
		return null;
	}

	@Override
	protected CharSequence getTitleText() {
		return getResources().getText(R.string.file_upload);
	}

	@Override
	protected boolean isTitleBtnVisable() {
		return false;
	}

	@Override
	protected void onTitleButtonClick() {

	}

	@Override
	protected void onNewIntent(Intent intent) {
		String path = intent.getStringExtra("path");
		handleUpload(path);
	}

	/**
	 * Needs a non-blank target path and file list; otherwise it only shows a toast. It swaps the
	 * choose button for the path label and the rechoose button, then enables the upload button.
	 */
	private void handleUpload(String path) {
		if (StringUtils.isNotBlank(path) && StringUtils.isNotBlank(logicpath)) {
			this.fileupload_choose.setVisibility(View.GONE);
			this.fileupload_select_path.setVisibility(View.VISIBLE);
			this.fileupload_select_path.setText(path.equals(ROOT) ? "/" : path
					.substring(ROOT.length()));
			this.fileupload_rechoose.setVisibility(View.VISIBLE);
			this.fileupload_upload_now.setEnabled(true);
			this.fileupload_rechoose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MultiFileUploadActivity.this,
							HomePCActivity.class);
					intent.putExtra("com.obmemex.android.multifileselection", true);
					MultiFileUploadActivity.this.startActivity(intent);
				}
			});
			this.fileupload_upload_now.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The progress dialog is created once and reused on later clicks. When the
					// total is over the allowed size, the upload is blocked without Wi-Fi; on
					// Wi-Fi it is blocked if one file exceeds the server's per-file limit. Either
					// case cancels the progress dialog through showNoButtonDialog.
					boolean canProceedUpload = false; 
					//显示 progressDialog
					if (progressDialog == null) {
						progressDialog = ProgressDialog.show(MultiFileUploadActivity.this, null, MultiFileUploadActivity.this.getResources().getString(R.string.processing));
					} else {
						progressDialog.show();
					}
					
					//大于20M校验
					boolean flag = FileUtils.getInstance().isMoreThanMaxAllowedSize(MultiFileUploadActivity.this, fileSize);
					fileupload_upload_now.setText(R.string.re_file_upload_now);
					canProceedUpload = true;
					if (flag) {
						if (!NetworkStatusHelper.getInstance().isWifiConnected(MultiFileUploadActivity.this)) {
							canProceedUpload = false;
							showNoButtonDialog(R.string.upload_greater_than_20m_title, R.string.upload_greater_than_20m_msg);
						} else if (!allowUploadItemFileSize){
							String tempMsg = getString(R.string.upload_item_file_size_msg,moreLargeFileName,moreLargeFileSize);
							canProceedUpload = false;
							showNoButtonDialog(getString(R.string.upload_greater_than_20m_title), tempMsg);;
						}
					}
					
					if (canProceedUpload) {
						// After any file has uploaded or a run has started, uploaded files are
						// dropped from the list first.
						if (uploadList.size() > 0 || isProgressBarShown) {							
							showUploadFileDialog(path);
						} else {
							checkFileExist(path);
						}					
					}
				}
			});
		} else {
			Toast.makeText(this, R.string.file_upload_toast, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * 显示已上传的文件名列表
	 * @param path
	 */
	private void showUploadFileDialog(final String path){
		String tempFileName = "";
		this.fileSize = 0;
		this.bytesent = 0;
		this.totalByteSent = 0;
		this.isProgressBarShown = false;
		this.uploadHandler.is_upload = true;
		
		for(String tempStr : uploadList){
			if(this.fileList.contains(tempStr)){
				this.fileList.remove(tempStr);
			}
			file = new File(tempStr);
			tempFileName += file.getName() + ",";
		}
		
		Iterator elementIter = fileList.iterator();
		while(elementIter.hasNext()){
			String e = (String)elementIter.next();
			file = new File(e);
			this.fileSize += file.length();
		}
		if(tempFileName.length() > 0){
			Log.d("PCCW_uHub", "\u951f\u65a4\u62f7\u951f\u8f83\u8fbe\u62f7\u951f\u527f\u7889\u62f7\u951f\u4fa5\u7877\u62f7\u951f\u65a4\u62f7 "+uploadList.toString());
			// Drops the trailing comma left by the join loop.
			tempFileName = tempFileName.substring(0, tempFileName.length() - 1);
			new AlertDialog.Builder(this).setTitle(R.string.Success_Upload_file_dialog_title).setMessage(
					tempFileName).setNegativeButton(R.string.allUploadsActivity_dialog_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {
							MultiFileUploadActivity.this
									.checkFileExist(path);
						}
					}).create().show();
		} else {
			checkFileExist(path);
		}
	}
	
	/**
	 * 在上传文件前，检查当前活动用户的文件系统中是否有重名
	 * @param path 文件系统中的当前逻辑路径
	 */
	private void checkFileExist(String path) {
		// The request step checks each file's target name, path + "/" + name, on the server,
		// collects the clashing names comma-joined and passes the path back. doSuccess then asks
		// before going on: OK starts the upload and Cancel closes the progress dialog. A failed
		// check also closes the progress dialog.
		new AsyncServerTask(MultiFileUploadActivity.this){
			StringBuffer reFileNames = new StringBuffer();
			
			@Override
			protected void doSuccess(Object result) {
				final String logicalPath = result.toString();
				if (reFileNames.length()>0) {
					String existFileNames = reFileNames.substring(0, reFileNames.length()-1);
					String msgString = String.format(getString(R.string.uploadfileinfo_file_exists),existFileNames);
					new AlertDialog.Builder(ctx).setTitle(R.string.warning).setMessage(msgString).
						setPositiveButton(R.string.btn_reminder_ok, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showProgressBarEvents(logicalPath);
							}
						}).setNegativeButton(R.string.btn_reminder_cancel, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								if (progressDialog!=null){
									progressDialog.cancel();
								}
							}
						}).create().show();;
				} else {
					showProgressBarEvents(logicalPath);
				}
			}
			
			@Override
			protected void doFailed(Object result) {
				super.doFailed(result);
				if (progressDialog!=null){
					progressDialog.cancel();
				}
			}
			@Override
			protected Object doSeverRequest(Object... params)
					throws BusinessException, SocketException {
				String logicalPath = params[0].toString();
				for (String fp : fileList) {
					file = new File(fp);
					String fileName = logicalPath+"/"+file.getName();
					boolean exit = ItemService.getInstance().checkItemExist(fileName);
					if (exit) {
						reFileNames.append(file.getName()+",");
					}
				}
				return logicalPath;
			}
		}.execute(path);
	}
	
	
	/**
	 * 文件上传检查完毕后的处理方法
	 * @param path 逻辑路径
	 */
	private void showProgressBarEvents(final String path) {
		// Restarts the tick count so the closing countdown after this run starts at 0.
		this.i = 0;
		new AsyncServerTask(MultiFileUploadActivity.this){
			@Override
			protected void doSuccess(Object result) {
				closeProgressDialog();
			}

			@Override
			protected void doFailed(Object result) {
				closeProgressDialog();
			}
			
			/**
			 * 当出现{@link NetworkException}时重写父类方法
			 */
			@Override
			protected void doNetworkException(NetworkException networkException) {
				sendMsg(7);
			}
			
			private void closeProgressDialog() {
				try {
					if (progressDialog != null) {
						progressDialog.cancel();
					}
				} catch (Exception e) {
					
				}
				
			}
			@Override
			protected Object doSeverRequest(Object... params)throws BusinessException, SocketException  {
				// Fetches the user summary once, then handles each file in turn. Free space is
				// storagequota minus the parsed storageusage, and a file is uploaded only if its
				// upload size fits. Example: quota 1000 and usage "400" leave 600, so a file
				// needing 700 is skipped, flag stays false, and showError stops the run.
				boolean flag = false;
				SpaceService spaceService = SpaceService.getInstance();
				spaceService.fetchUserSummary();
				
				Iterator<String> elementIter = fileList.iterator();
				while (elementIter.hasNext()) {
					String fp = elementIter.next();
					flag = false;
					file = new File(fp);
					UploadService uploadService = new UploadService(file, path,MultiFileUploadActivity.this);
					try {
						uploadService.prepare();
					} catch (IOException e) {
						e.printStackTrace();
					}
					if (spaceService.userclass.storagequota - Double.parseDouble(spaceService.user.storageusage.trim()) > uploadService.getUploadTotalSize()) {
						// The total size is sent only for the first file of a run.
						if (!isProgressBarShown)
							sendMsg(0);
						
						sendMsg(5);
						isProgressBarShown = true;
						// The handler receives the progress dialog and the multi-upload flag
						// before the service is given it for progress reports.
						uploadHandler.progressDialog = progressDialog;
						uploadHandler.is_multi_upload = true;
						uploadService.downHandler = uploadHandler;
						
						try {
							uploadService.upload();		
						} catch (SocketException e) {
							isProgressBarShown = false;
							uploadHandler.downLoadFileSize = 0;
							throw e;
						} catch (IOException e) {		
							isProgressBarShown = false;
							uploadHandler.downLoadFileSize = 0;
							e.printStackTrace();					
						}
						
						if (uploadHandler.isPause) {
							// A pause sets the result code to -1, so a paused file is not treated
							// as over quota; the pause check further down ends the loop.
							uploadService.actionResult.resultcode = -1;
						}
						
						// Only the exceed-storage code counts as a failure here; any other code
						// lets the loop continue.
						if (uploadService.actionResult.resultcode != RESULT_CODE_EXCEED_STORAGE) { 
							flag = true;
						} else {
							flag = false;
						}
						uploadHandler.downLoadFileSize = 0;
					}

					if (!flag) {
						runOnUiThread(new Runnable() {
							public void run() {
								showError();
							}
						});
						break;
					}
						
					// Adds the last broadcast count for this file, so progress for the next file
					// continues from the running total.
					totalByteSent += bytesent;

					// After the last file of an unpaused run, this runs the tick countdown, resets
					// the TransparentActivity key to 0 and drops the file-chooser marker.
					if (!uploadHandler.isPause && !elementIter.hasNext()) {
						showCloseTip();
						
						if (!CacheManager.getCacheMap()
								.containsKey("TransparentActivity")) {
							CacheManager.getCacheMap().put(
									"TransparentActivity", 0);
						} else {
							CacheManager.getCacheMap().remove(
									"TransparentActivity");
							CacheManager.getCacheMap().put(
									"TransparentActivity", 0);
						}
						if (CacheManager.getCacheMap()
								.containsKey("popup_file_chooser")) {
							CacheManager.getCacheMap().remove(
									"popup_file_chooser");
						}
							}
					// Only files that uploaded successfully without a pause are recorded, so later
					// clicks skip them.
					if (!uploadHandler.isPause) {
						if (uploadService.actionResult.isSuccess()) {
							uploadList.add(fp);
						}
					}

					if (uploadHandler.isPause) {
						break;
					}
				}
				
				// Finishes only when every file from the original selection has been recorded,
				// counted against fileNameList, which never shrinks.
				if (uploadList.size() == fileNameList.size()) {
					finish();
				}
				return null;
			}
		}.execute();
	}

	/**
	 * Closes the handler's progress dialog and shows the exceed-storage alert. Its OK button
	 * starts the countdown on a new thread, since showCloseTip sleeps, and only when the handler
	 * has a view.
	 */
	private void showError() {
		Log.d("PCCW_uHub", "GO TO showError");
		if (uploadHandler != null && uploadHandler.progressDialog != null)
			uploadHandler.progressDialog.dismiss();
		
		alertDialog = new AlertDialog.Builder(MultiFileUploadActivity.this)
		.setTitle(R.string.allUploadsActivity_dialog_title).setMessage(
				R.string.exceed_storage).create();
alertDialog.setButton(
				getString(R.string.settingactivity_dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						alertDialog.dismiss();
						if (uploadHandler.getDownLoadView() != null)
							new Thread() {
								public void run() {
									showCloseTip();
								}
							}.start();
					}
				});
		alertDialog.show();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 记得取消注册，否则内存泄漏
		unregisterReceiver(br);
	}
	
	/**
	 * An error extra becomes message 6. Otherwise, when the running total is below fileSize it
	 * sends 1, and when it equals fileSize it sends 1 then 2. Example: fileSize 300, totalByteSent
	 * 100 and bytesent 200 sum to 300, so 1 and 2 are sent; a sum above 300 sends nothing.
	 */
	private class ProgressBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				if (intent.hasExtra("upload_error")) {
					sendMsg(6);
				} else {
					bytesent = intent.getLongExtra("upload_bytesSent", 0);
					if (bytesent + totalByteSent < fileSize) {
						sendMsg(1);
					} else if (bytesent + totalByteSent == fileSize) {
						sendMsg(1);
						sendMsg(2);
					} 
				}
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restores the marker that the end of an upload run removes.
		if (!CacheManager.getCacheMap().containsKey(
				"popup_file_chooser")) {
			CacheManager.getCacheMap().put(
					"popup_file_chooser", 0);
		}
	}
	
	/**
	 * 当文件大小超过限制的时候，弹出没有按钮的对话框
	 * @param title 标题名称
	 * @param msg 对话框的内容
	 */
	private void showNoButtonDialog(int title,int msg){
		showNoButtonDialog(getString(title), getString(msg));
	}
	
	/**
	 * 当文件大小超过限制的时候，弹出没有按钮的对话框
	 * @param title 标题名称
	 * @param msg 对话框的内容
	 */
	private void showNoButtonDialog(String title, String msg){
		// One alert is reused: the progress dialog is cancelled, and an existing alert is
		// cancelled before it is retitled. A null title or message keeps the previous text.
		if(progressDialog != null){
			progressDialog.cancel();
		}
		
		if(this.alertDialog == null){
			this.alertDialog = new AlertDialog.Builder(MultiFileUploadActivity.this).create();
		}else
			this.alertDialog.cancel();
			
		if(title != null)
			this.alertDialog.setTitle(title);
		if(msg != null)
			this.alertDialog.setMessage(msg);
		this.alertDialog.show();
	}
	
}
