/*
 * Uploads one local file to a remote folder path, resuming from an already uploaded size, and
 * reports the outcome. onStartCommand runs uploadFiles, which resolves an item id for share-folder
 * paths, loads the user summary with retries, checks the file and the free quota, and hands the
 * transfer to UploadService.breakPointUpload. The resulting resultCode goes to sendMsg, which
 * broadcasts success, shows a toast for quota errors and, through showCloseTip, writes a final
 * state to the database. cancelTask and suspendedTask set flags that the running UploadService and
 * showCloseTip read, so they change the state written at the end.
 */
package com.obmemex.android.uhub.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.gallery.AsyncTask;
import com.obmemex.android.uhub.model.FileInfo;
import com.obmemex.android.uhub.model.ItemResponse;
import com.obmemex.android.uhub.util.DataBaseUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;
import com.obmemex.android.uhub.util.TaskUtil;
import com.obmemex.android.uhub.util.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 上传
 * 
 */
public class Uploader {
	private boolean isPause = false;
	private boolean isFinished = false;
	private File file;
	private List<String> uploadList = new ArrayList<String>();
	public final static String ACTION = "com.obmemex.ubub.progress";

	// 错误
	public static final int SUCCESS = 2; // 上传成功
	public static final int FAILED = 3; // 上传失败
	public static final int FILE_NO_FOUND = 5; // 上传文件不存在或文件的大小为0
	public static final int CANCEL = 6; // 取消
	public static final int EXCED_STORAGE = 8; // 超过空间
	public static final int NETWORK_ERROR = 7; // 网络断了
	public final static int RELOAD = 9;

	private Context mContext;

	public long id;
	// 操作类
	public AsyncTask mTask;

	private int resultCode = -1;
	private FileInfo fileInfo;
	// 文件路径
	private String path;

	// 当前状态
	private boolean isShowPressView = true;
	// 已完成文件的大小
	private long offset = 0L;

	/**
	 * Part size of 5 MiB, 5 * 1024 * 1024 = 5,242,880 bytes, used only to work out totalPart.
	 */
	private long PARTSIZE=  5 * 1024 * 1024L;

	public ArrayList<String> fileList;
	UploadService uploadService;
	boolean isStopAll = false;
	private long currentSize = 0L;
	private long totalSize = 0L;
	private String itemid;

	private boolean suspendedUpload = false;
	private boolean needUpdateSqlOrNotification = true;

	private int totalPart = 1;
	
	/**
	 * id为-1时不从数据库读取文件信息。
	 */
	public Uploader(Context context, long id) {
		this.mContext = context;
		this.id = id;
		if (id != -1) {
			// Loads the stored record. offset and currentSize start from its saved size, so the
			// upload resumes there instead of at zero.
			this.fileInfo = DataBaseUtils.getInstance(mContext).query(id);
			this.path = fileInfo.destpath;
			this.fileList = new ArrayList<String>();
			this.fileList.add(fileInfo.srcpath);
			this.offset = fileInfo.currentSize;
			this.currentSize = fileInfo.currentSize;
			this.totalSize = fileInfo.totalSize;
			totalPart = calculateTotalPart(totalSize);
		}
	}

	public Uploader(Context context, FileInfo fileInfo) {
		// No database record backs this instance: id is -2, progress and database writes are off,
		// and the upload always counts as one part.
		this.needUpdateSqlOrNotification = false;
		this.mContext = context;
		this.id = -2;
		this.path = fileInfo.destpath;
		this.fileList = new ArrayList<String>();
		this.fileList.add(fileInfo.srcpath);
		this.offset = fileInfo.currentSize;
		this.currentSize = fileInfo.currentSize;
		this.totalSize = fileInfo.totalSize;
		totalPart = 1;
	}

	/**
	 * 根据总大小计算分片数
	 * */
	private int calculateTotalPart(long totalSize) {
		// For example, 12 MiB gives ceil(12 / 5) = 3 parts, exactly 5 MiB gives 1, and anything
		// smaller, including 0, gives 1.
		if (totalSize < PARTSIZE) {
			return 1;
		}
		return (int) Math.ceil((double) totalSize / PARTSIZE);
	}

	// 重新设置
	public void settask(AsyncTask asyncTask) {
		mTask = asyncTask;
	}

	public void onStartCommand() {
		LogCat.d("onStartCommand id = " + id);
		Log.d("test_uhub", "path=" + path);
		Log.d("test_uhub", "fileList.size=" + fileList.size());
        // With id -1 nothing is uploaded and no result is sent. Any exception from uploadFiles is
        // only printed, so sendMsg is skipped then too.
        if (id != -1) {//为 -1 时不走数据库
        	try {
        		uploadFiles();
        	}catch (Exception e) {
        		e.printStackTrace() ;
        	}
        }
	}

	/* 初始化ITEMID */
	private boolean initItemIdIfNeed() {
		boolean canUpload = true;
		try {
			// 需要获取itemid再重发请求
			if (path.contains("/SPACE/CLOUD/uHub Share")) {
				ResponseContext<ItemResponse> respone = ItemService
						.getInstance().getFolderInfo(path, "FOLDER");
				if (respone != null
						&& respone.resp.actionresult.resultcode == 0) {
					itemid = respone.resp.item.id;
					LogCat.d("BackgroundUploadInfoService itemid = " + itemid);
				} else {
					canUpload = false;
					resultCode = FAILED;
				}
			}
		} catch (Exception e) {
			// Any exception here blocks the upload but leaves resultCode as it was.
			canUpload = false;
		}
		return canUpload;
	}

	private boolean tryUpload(SpaceService spaceService) {
		boolean canUpload = false;
		// Free space is quota minus usage, where usage arrives as text, and the file must be
		// strictly smaller than that. file is set by checkFileExist, so that check must run before
		// this method.
		if (spaceService.userclass.storagequota
				- Double.parseDouble(spaceService.user.storageusage.trim()) > file
					.length()) {
			
			
			try {
				uploadService = new UploadService(file, path, itemid, mContext,
						isShowPressView, id);
				uploadService.breakPointUpload(currentSize, totalPart);
			} catch (Exception e) {
				LogCat.d("PCCW_uHub", " doFailed uploadService.upload()");
				resultCode = FAILED;
				e.printStackTrace();
				return false;
			}
			// Only 50304 makes the return false; uploadFiles relies on resultCode rather than this
			// value.
			if (uploadService.actionResult.resultcode != 50304) {
				canUpload = true;
			} else {
				canUpload = false;
			}
			// Maps UploadService codes: -2 to CANCEL, 0 to SUCCESS, -3 to RELOAD, and anything
			// else, including 50304, to FAILED.
			if (uploadService.actionResult.resultcode == -2) {
				resultCode = CANCEL;
			} else if (uploadService.actionResult.resultcode == 0) {
				resultCode = SUCCESS;
			} else if (uploadService.actionResult.resultcode == -3) {
				resultCode = RELOAD;
			} else {
				resultCode = FAILED;
			}
		} else {// 容量不够
			resultCode = EXCED_STORAGE;
		}
		return canUpload;
	}

	private boolean checkFileExist(String path) {
		boolean isExisted = true;
		file = new File(path);
		if (!file.exists() || file.length() <= 0) {
			isExisted  = false;
		}
		return isExisted ;
	}

	/* upload response file */
	private void uploadFiles() {
		
		if (needUpdateSqlOrNotification) {
			//  添加进度条，更新数据库
			ProgressUtils.getInstance().startProgress(mContext, 1);
		}
		
		boolean canUpload = true;
		int status = 1;// 0无网络1连接网络成功
		// Retry budget for network errors. The first attempt runs at once, then up to 24 more
		// follow, each after a 5 second wait, so roughly two minutes pass before giving up with
		// FAILED.
		int second = 24;
		SpaceService spaceService = SpaceService.getInstance();
		// 获取 ITEMID
		canUpload = initItemIdIfNeed();
		// Kept so that a later successful summary fetch restores the item-id result instead of
		// allowing the upload unconditionally.
		final boolean itemIdReady = canUpload;
		// 获取userclass
		do {
			if (status == 0) {
				TaskUtil.wait(5 * 1000);
				second--;
			}
			// 给userclass赋值
			try {
				spaceService.fetchUserSummary();
				status = 1;
				canUpload = itemIdReady;
			} catch (NetworkException ne) {
				status = 0;
				resultCode = FAILED;
				canUpload = false;
			} catch (BusinessException be) {
				// A business error ends the loop without retrying and blocks the upload, leaving
				// resultCode as set before.
				status = 1;
				canUpload = false;
			}
		} while (status == 0 && second > 0);
		// check file available
		if (canUpload && !checkFileExist(fileList.get(0))){
			canUpload = false;
			resultCode = FILE_NO_FOUND;
		}
		if (canUpload) {
			tryUpload(spaceService);
		}
		// Sent for every outcome, including -1 when no step set a code.
		sendMsg(resultCode);
	}

	public void sendMsg(int _resultCode) {
		LogCat.d("sendMsg = " + _resultCode);
		if (isShowPressView) {
			Intent intent = new Intent(ACTION);
			if (_resultCode == SUCCESS) {//上传成功
				isFinished = true;
				LogCat.d("PCCW_uHub", " file.length()" + file.length());
				Intent i = new Intent();
				i.setAction(ACTION);
				i.putExtra("refresh", "REFRESH");
				i.putExtra("path", path);
				mContext.sendBroadcast(i);
			} else if (FILE_NO_FOUND == _resultCode) {
				isFinished = false;
			} else if (CANCEL == _resultCode) {
				isFinished = false;
			} else if (EXCED_STORAGE == _resultCode) {
				ToastUtil.textToastShowLong(
						mContext.getApplicationContext(),
						R.string.exceed_storage);
				isFinished = false;
			} else if (RELOAD == _resultCode) {
				// Writes 0 through the same update call that success uses with totalSize.
				DataBaseUtils.getInstance(mContext).update((int) id, 0L);
				isFinished = false;
			} else {
				isFinished = false;
			}

			showCloseTip();
		}
	}

	private void showCloseTip() {
		if (isFinished) {
			Log.d("test_uhub",
					"this.getApplicationContext()_className="
							+ mContext.getApplicationContext().getClass()
									.getName());
			if (needUpdateSqlOrNotification) {
				DataBaseUtils.getInstance(mContext).update(
						(int) id, totalSize);
			}
		} else {// 上传失败的话
			Log.d("test_uhub", "isFinished2=" + isFinished);
		}
		// States written: 3 finished, 4 not finished, 1 paused and not finished, and 0 after
		// suspendedTask, which overrides all others. For example, a suspended upload that still
		// succeeded is stored as 0.
		int state = isFinished ? 3 : 4;
		if (isPause && !isFinished) {
			state = 1;
		}
		if (suspendedUpload) {
			state = 0;
		}
		if (needUpdateSqlOrNotification) {
			DataBaseUtils.getInstance(mContext).updateFileState(
					(long) id, state);
		}
		LogCat.d("onDestroy id = " + id + " , filepath = " + fileList.get(0));
	}

	// 取消上传线程
	public void cancelTask() {
		// Also turns off later database writes, so showCloseTip stores neither size nor state for
		// a cancelled upload.
		isPause = true;
		
		if(uploadService != null){
			uploadService.isCancel = true;
		}
		needUpdateSqlOrNotification = false;
		LogCat.d("cancelTask id = " + id);
	}

	// 暂停上传线程
	public void suspendedTask() {
		// Cancels the AsyncTask with interruption and stops the running UploadService.
		// suspendedUpload makes showCloseTip store state 0.
		if (mTask != null) {
			mTask.cancel(true);
		}
		mTask = null;
		isPause = true;
		
		if(uploadService != null){
			uploadService.isCancel = true;
		}
		
		suspendedUpload = true;
		LogCat.d("cancelTask id = " + id);
		
	}
}
