/*
 * Downloads one item's file over HTTP into a partial file named with the ".tmp" suffix, resuming
 * from a byte offset and renaming the file once complete, while recording progress in a database
 * and an on-screen progress indicator. onStartCommand loads the record for an id, if there is one,
 * and then calls setUrl. setUrl resolves the URL and runs downloadAtInfo synchronously, which
 * checks the remote size through getRemoteFileSize and repeats downByUrlConnection while socket
 * errors occur. sendMsg turns size updates into stored progress, and its final call reaches
 * showCloseTip, which writes the end state. cancelTask and suspendedTask set isPause, which the
 * copy loop checks after each read.
 */
package com.obmemex.android.uhub.service;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.obmemex.android.common.http.MyUrlConnection;
import com.obmemex.android.uhub.Constants;
import com.obmemex.android.uhub.model.FileInfo;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.util.DataBaseUtils;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ProgressUtils;
import com.obmemex.android.uhub.util.TaskUtil;
import com.obmemex.android.uhub.util.Timer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketException;

import org.apache.commons.lang.StringUtils;

public class Downloader {
	public final static int SUCEESS = 11;

	public final static int UNZIP_FAILD = 12;

	/**
	 * UPDATE_SIZE makes sendMsg report progress; SUCEESS and the code 2 both take sendMsg's
	 * finished branch.
	 */
	public final static int UPDATE_SIZE = 13;

	public final static String suffix = ".tmp";

	private static final String VIDEO = "VIDEO";

	private boolean isPause = false;

	private boolean isWaiting = false;

	private boolean isNeworkError = false;

	private Long mFileSize = 0L;

	private Long mDownloadFileSize = 0L;

	/**
	 * Each read and write moves at most 51200 bytes.
	 */
	private final int CAPACITY = 50 * 1024;

	private Context mContext;

	private File mSaveLocalFile;

	private Item mItem;

	private String mSavePath;

	private int i = 0;

	private String mVersion = "";

	private Boolean isFinished = false;

	private Timer mTimer = null;

	private Item downloadItem = null;

	boolean isCancel = false;

	boolean cancelConfirm = false;

	/**
	 * The last stored percentage starts at -1, so the first report at 0% is still written.
	 */
	int latProgress = -1;

	private boolean isTempFile = false;

	/**
	 * When set, showCloseTip leaves the stored file state as it is.
	 */
	private boolean suspendedTask = false;

	/**
	 * The value -1 means no database record; only the first constructor sets another value.
	 */
	public long id = -1;

	String url = null;

	public Downloader(Context context, long id) {
		this.mContext = context;
		this.id = id;
	}

	/**
	 * A download made with this constructor reports through ProgressUtils, and showCloseTip skips
	 * the state write for it.
	 */
	public Downloader(Context context, Item item, String dirPath) {
		this.mContext = context;
		mItem = item;
		mSavePath = dirPath;
		isTempFile = true;
	}

	public void onStartCommand() {
		LogCat.d("onStartCommand id = " + id);
		if (this.id != -1) {
			FileInfo fi = DataBaseUtils.getInstance(mContext).query(id);
			mSavePath = fi.destpath;
			mItem = (Item) fi.item;
			// a record run again resumes at its stored offset, when its partial file holds that much
			File part = new File(mSavePath + File.separator + mItem.name + suffix);
			// For example, a stored offset of 4096 with a 10000-byte partial file resumes at 4096,
			// but a 2000-byte partial file restarts at 0.
			mDownloadFileSize = part.length() >= fi.currentSize ? fi.currentSize : 0L;
		}
		LogCat.d("mItem ========= " + mItem.logicalpath);
		ProgressUtils.getInstance().startProgress(mContext, 2);
		setUrl();
		// setUrl has already run the whole download, so isFinished is final here; code 3 takes
		// sendMsg's else branch, which also clears isFinished.
		sendMsg(isFinished ? 2 : 3);
	}

	void setUrl() {
		url = DownloadUtils.getRealCommonDownloadPath(mItem.logicalpath);
		if (!StringUtils.isBlank(url)) {
			LogCat.d("start url=" + url);
			// downloads are fetched with the scheme given by the download path
			boolean tmpFlag = Constants.IS_HTTPS;
			if (url != null) {
				Constants.IS_HTTPS = url.regionMatches(true, 0, "https:", 0, 6);
				LogCat.d("onStartCommand doSeverRequest");
				downloadAtInfo(url, mItem, mSavePath);
				Constants.IS_HTTPS = tmpFlag;
			}
		}

	}

	private boolean tryConnectVideo(String urlPath) {
		boolean canDownloadByLogicalpath = true;
		MyUrlConnection myUrlConnection = MyUrlConnection.getInstance();
		HttpURLConnection conn = null;
		String urlStr = urlPath;
		InputStream input = null;
		try {
			conn = (HttpURLConnection) myUrlConnection.getConnection(urlStr);
			conn.setRequestProperty("User-Agent", "uHub " + mVersion
					+ " (Android)");
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestMethod("POST");
			conn.setRequestProperty("RANGE", "bytes=" + mDownloadFileSize);
			conn.connect();
			LogCat.d("User-Agent = "
					+ conn.getRequestProperty("User-Agent").toString());
			input = conn.getInputStream();
			conn.disconnect();
			if (input != null)
				input.close();
		} catch (FileNotFoundException e) {
			canDownloadByLogicalpath = false;
			LogCat.d("could not Download By Logicalpath");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return canDownloadByLogicalpath;
	}

	private void downByUrlConnection(String urlPath, String savePathAndFile) {
		isNeworkError = false;
		MyUrlConnection myUrlConnection = MyUrlConnection.getInstance();
		HttpURLConnection conn = null;
		String urlStr = urlPath;
		InputStream input = null;
		RandomAccessFile radomFile = null;

		try {
			conn = (HttpURLConnection) myUrlConnection.getConnection(urlStr);
			conn.setRequestProperty("User-Agent", "uHub " + mVersion
					+ " (Android)");
			conn.setRequestProperty("Accept", "*/*");
			conn.setRequestMethod("POST");
			conn.setRequestProperty("RANGE", "bytes=" + mDownloadFileSize);
			conn.connect();
			LogCat.d("User-Agent = "
					+ conn.getRequestProperty("User-Agent").toString());
			input = conn.getInputStream();
			if (!mSaveLocalFile.getParentFile().exists())
				mSaveLocalFile.getParentFile().mkdirs();
			// Mode "rw" creates a missing file and keeps the existing bytes, so the seek below
			// continues the earlier partial data.
			radomFile = new RandomAccessFile(mSaveLocalFile, "rw");
			// resume writing where the previous attempt stopped
			radomFile.seek(mDownloadFileSize);
			byte[] b = new byte[CAPACITY];
			int nRead;

			LogCat.d("startdownload");
			LogCat.d("mDownloadFileSize=" + mDownloadFileSize);
			// When a read returns data after isPause is set, that chunk is neither written nor
			// counted, so a resumed run fetches it again.
			while ((nRead = input.read(b, 0, CAPACITY)) > 0 && !isPause) {
				radomFile.write(b, 0, nRead);
				mDownloadFileSize += nRead;
				sendMsg(UPDATE_SIZE);
			}
			// A read of -1 means the stream ended. The counter is set to the known size, or, if
			// the size is 0, the size takes the count.
			if (nRead == -1) {
				if (mFileSize > 0) {
					mDownloadFileSize = mFileSize;
				} else {
					mFileSize = mDownloadFileSize;
				}
				LogCat.d("Finish nRead ");
			}
			sendMsg(UPDATE_SIZE);

			if (mDownloadFileSize == mFileSize) {
				isFinished = true;
			}
			conn.disconnect();
			if (input != null)
				input.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (SocketException e) {
			// Only a SocketException sets the flag that makes downloadAtInfo retry; other failures
			// end the attempt at once.
			isNeworkError = true;
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (radomFile != null) {
				try {
					radomFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (mDownloadFileSize == mFileSize) {
				isFinished = true;
			} else {
				LogCat.d("finally");
				isFinished = false;
			}
		}
	}

	/**
	 * The method returns the content length on HTTP 200. It returns 0 for any other status or any
	 * exception, and -1 when the server gives no length.
	 */
	public long getRemoteFileSize(String url) {
		MyUrlConnection myUrlConnection = MyUrlConnection.getInstance();
		HttpURLConnection conn = null;
		long size = 0;
		try {
			conn = (HttpURLConnection) myUrlConnection.getConnection(url);
			conn.connect();
			int code = conn.getResponseCode();
			if (code == HttpURLConnection.HTTP_OK) {
				size = conn.getContentLength();
			} else {
				isFinished = false;
			}
			conn.disconnect();
		} catch (Exception e) {
			isFinished = false;
			e.printStackTrace();
		}
		return size;
	}

	public void downloadAtInfo(String url, Item item, String savePath) {
		// There are up to 25 attempts. Every attempt after a socket error first calls
		// TaskUtil.wait(5000).
		int retry_times = 25;
		try {
			LogCat.d("downloadAtInfo");
			if (!StringUtils.isBlank(url)) {
				String filePath = FileUtils.getInstance().getDownloadDir()
						+ File.separator
						+ DownloadUtils.getNameViaLogicPath(item.logicalpath);
				String destPath = savePath + File.separator + item.name;
				mSaveLocalFile = new File(destPath + suffix);
				downloadItem = item;
				LogCat.d("item.thumbnailencodedurl="+item.thumbnailencodedurl);
				long remoteFileSize = getRemoteFileSize(url);
				LogCat.d("url = " + url);
				LogCat.d("dest = " + mSaveLocalFile.getPath());
				LogCat.d("remoteFileSize = " + remoteFileSize);
				LogCat.d("mFileSize=" + mFileSize);
				// The server's size is preferred; for example, a reply of 0 with item.filesize
				// 8000 makes the expected size 8000.
				if (0 != remoteFileSize) {
					mFileSize = remoteFileSize;
				} else {
					mFileSize = item.filesize;
				}
				// A nonzero server size makes this test pass. With a server size of 0,
				// item.filesize must be positive, so a size of 0 from both leaves the download
				// unstarted.
				if (mFileSize != 0 && (mFileSize >= remoteFileSize)) {
					LogCat.d("Downloading");
					// retry while the connection keeps dropping
					do {
						if (isNeworkError) {
							TaskUtil.wait(5000);
						}
						downByUrlConnection(url, filePath);
						retry_times--;
					} while (isNeworkError && retry_times > 0);
					if (isFinished) {
						// Only a complete download loses its suffix. A partial file stays in place
						// for onStartCommand's offset check on the next run.
						mSaveLocalFile.renameTo(new File(destPath));
					}
				} else {
					isFinished = false;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendMsg(int flag) {
		LogCat.d("sendMsg = " + flag);
		if (flag == UPDATE_SIZE) {

			// For example, 25600 of 102400 bytes gives 25.0, and progress 25.
			Float progressState = ((float) mDownloadFileSize / (float) mFileSize.longValue()) * 100;

			int progress = progressState.intValue();

			// The stored offset is written only when the whole percentage rises, at most about 101
			// times per run rather than once per chunk.
			if (progress > latProgress && !isPause) {
				DataBaseUtils.getInstance(mContext).update((int) id,
						mDownloadFileSize);
				if (isTempFile) {
					ProgressUtils.getInstance().setProgress(mContext, progress);
				}
				latProgress = progress;

			}
			LogCat.d("progressState = " + progressState);

		} else if (flag == 2 || SUCEESS == flag) {
			if (isTempFile) {
				ProgressUtils.getInstance().setProgress(mContext, 100);
			}
			showCloseTip();
		} else {
			isFinished = false;
			showCloseTip();
		}
	}

	private void showCloseTip() {
		LogCat.d("finish  update mDownloadFileSize = " + mDownloadFileSize);
		// The stored state is 4 by default, 1 when paused and 3 when finished; finished overrides
		// paused.
		int result = 4;
		if (isFinished) {
			DataBaseUtils.getInstance(mContext).update((int) id, mFileSize);
		} else {
			DataBaseUtils.getInstance(mContext).update((int) id,
					mDownloadFileSize);
		}

		// A download made with the item-and-directory constructor only sets the indicator to 100,
		// whatever the outcome.
		if (!isTempFile) {
			if (isPause) {
				result = 1;
			}
			if (isFinished) {
				result = 3;
				if ( mItem != null ){
					if ("PHOTO".equals(mItem.mediatype)
							|| VIDEO.equals(mItem.mediatype)
							|| "AUDIO".equals(mItem.mediatype)) {
						scanOneFile(mSavePath + File.separator + mItem.name);
					}
				}
			}
			if (!suspendedTask) {
				DataBaseUtils.getInstance(mContext).updateFileState(id, result);
			}

		} else {
			ProgressUtils.getInstance().setProgress(mContext, 100);
		}
	}

	public void scanOneFile(String filePath) {
		// API levels 16 to 18 broadcast ACTION_MEDIA_MOUNTED for the parent directory; all other
		// levels ask the media scanner to scan the single file.
		if (android.os.Build.VERSION.SDK_INT > 15
				&& android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			mContext.sendBroadcast(new Intent(
					Intent.ACTION_MEDIA_MOUNTED,
					Uri.parse("file://" + new File(filePath).getParent())));
		} else {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			intent.setData(Uri.parse("file://" + filePath));
			String externalStoragePath = Environment
					.getExternalStorageDirectory().getPath();
			LogCat.d("externalStoragePath = "
					+ externalStoragePath
					+ " filepath = "
					+ Uri.parse("file://" + filePath).getPath()
					+ " , "
					+ Uri.parse("file://" + filePath).getScheme());
			mContext.sendBroadcast(intent);
		}

	}

	/**
	 * The copy loop stops at its next read, and showCloseTip then records the state as paused.
	 */
	public void cancelTask() {
		isPause = true;
	}

	public void waitingTask() {
		isWaiting = true;
	}

	/**
	 * This pauses like cancelTask but keeps the stored state unchanged.
	 */
	public void suspendedTask() {
		isPause = true;
		suspendedTask = true;
	}
}
