/*
 * Downloads one item over HTTP into a hidden temporary file in the download directory, resuming
 * from that file's current length, and renames it to its save path once the written count matches
 * the expected size. download() and downloadAtInfo() build the paths and pick the total size, then
 * call downByUrlConnection(), which streams 50 KB chunks and reports each step through sendMsg()
 * to the DownHandler. The fields fileSize, downloadFileSize, dest, file and closeView are shared
 * between the entry methods, the transfer loop and the message code, so one instance handles one
 * download at a time. A Timer created with 15 * 1000 sends message 6 when its timeout() fires, and
 * showCloseTip() ends each run with a blocking countdown.
 */
package com.obmemex.android.uhub.service;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.obmemex.android.common.http.MyUrlConnection;
import com.obmemex.android.uhub.Constants;
import com.obmemex.android.uhub.DownHandler;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.util.DownloadUtils;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.Timer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.lang.StringUtils;

public class DownloadService {

	public static String VERSION = "";

	private Long fileSize;
	private Long downloadFileSize;
	/**
	 * Counts the close-countdown steps; it is never reset, so after showCloseTip() has run every
	 * later message also carries the value 4.
	 */
	private int closeView = 0;

	public Boolean isFinished = false;

	private static final int CAPACITY = 50 * 1024;
	private DownHandler handler;

	/**
	 * Final save location, resolved inside the download directory from the item's logical path.
	 */
	private File dest;

	/**
	 * Hidden temporary file named '.' plus the item name; bytes are written here and it is renamed
	 * to dest only when complete.
	 */
	private File file;

	private String destFileName;
	
	private Timer timer = null;
	
	private String version = "";

	public void setVersion(String version) {
		this.version = version;
	}

	public DownloadService() {

	}

	public DownloadService(DownHandler handler) {
		this.handler = handler;
	}

	/**
	 * Writes the remote body into downloadFile starting at offset downloadFileSize, so callers
	 * must set downloadFileSize and fileSize first.
	 */
	private void downByUrlConnection(String urlPath, String downloadFile) {

		MyUrlConnection myUrlConnection = null;
		myUrlConnection = MyUrlConnection.getInstance();

		// The timer is rebuilt on each call because the finally block sets it back to null.
		if (timer == null) {
			timer = new Timer(15 * 1000) {
				@Override
				public void timeout() {

					try {
						sendMsg(6);
					} catch (Exception e) {
						return;
					} finally {
						this.finish();
					}
				}
			};
		}
		timer.start();
		// The flag is cleared just before the test, so the else branch is the one taken, and it is
		// set back to true after the transfer.
		Constants.IS_HTTPS = false;
		if (Constants.IS_HTTPS) {
			try {
				HttpURLConnection connection = (HttpURLConnection) myUrlConnection
						.getConnection(urlPath);

				connection
						.setRequestProperty("User-Agent", "uHub " + version + " (Android)");
				connection.setRequestProperty("Accept", "*/*");
				connection.setRequestMethod("POST");
				connection.setRequestProperty("RANGE", "bytes="
						+ downloadFileSize);
				connection.connect();
				Log.d("Example_uHub", "User-Agent = "+connection.getRequestProperty("User-Agent").toString());
				InputStream input = connection.getInputStream();
				RandomAccessFile radomFile = new RandomAccessFile(downloadFile,
						"rw");
				radomFile.seek(downloadFileSize);

				byte buffer[] = new byte[CAPACITY];
				int nRead;
				while ((nRead = input.read(buffer, 0, CAPACITY)) > 0
						&& !handler.isPause) {
					radomFile.write(buffer, 0, nRead);
					downloadFileSize += nRead;
					sendMsg(1);
					timer.reset();
				}

				if (nRead == -1) {
					if (fileSize > 0) {
						downloadFileSize = fileSize;
					} else {
						fileSize = downloadFileSize;
					}
					sendMsg(1);
				}

				timer.reset();
				if (!handler.isPause) {
					sendMsg(2);
				} else {
					sendMsg(1);
					if (downloadFileSize == fileSize) {
						sendMsg(2);
					} else {
						sendMsg(3);
					}
				}

				if (downloadFileSize == fileSize) {
					if (!dest.getParentFile().exists())
						dest.getParentFile().mkdirs();

					if (file.renameTo(dest)) {
						if (file.exists()) {
							file.delete(); // 删除原文件
						}
					}
				}
				timer.reset();
				connection.disconnect();

				if (input != null) {
					input.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				timer.finish();
				timer = null;
				showCloseTip();
				isFinished = downloadFileSize == fileSize;
			}
		} else {
			InputStream input = null;
			RandomAccessFile radomFile = null;
			try {
				HttpURLConnection connection = (HttpURLConnection) myUrlConnection
						.getConnection(urlPath);

				connection
						.setRequestProperty("User-Agent", "uHub " + version + " (Android)");
				connection.setRequestProperty("Accept", "*/*");
				connection.setRequestMethod("POST");
				// The offset is sent as the range start; resuming with 30000 local bytes sends
				// "bytes=30000" and seeks the file to 30000, so new data lands after the existing
				// bytes.
				connection.setRequestProperty("RANGE", "bytes="
						+ downloadFileSize);
				connection.connect();
				Log.d("Example_uHub", "User-Agent = "+connection.getRequestProperty("User-Agent").toString());
				input = connection.getInputStream();
				radomFile = new RandomAccessFile(downloadFile,
						"rw");
				radomFile.seek(downloadFileSize);

				byte buffer[] = new byte[CAPACITY];
				int nRead;
				// The loop stops on end of stream or as soon as the handler is paused; each chunk
				// advances the count, reports progress with message 1 and resets the timer.
				while ((nRead = input.read(buffer, 0, CAPACITY)) > 0
						&& !handler.isPause) {
					radomFile.write(buffer, 0, nRead);
					downloadFileSize += nRead;
					sendMsg(1);
					timer.reset();
				}

				// On end of stream a known size wins and the count is snapped to it; with no known
				// size the bytes actually received become the total.
				if (nRead == -1) {
					if (fileSize > 0) {
						downloadFileSize = fileSize;
					} else {
						fileSize = downloadFileSize;
					}
					sendMsg(1);
				}

				// Message 2 marks completion; when paused, message 3 is sent instead unless the
				// count already equals the total.
				if (!handler.isPause) {
					sendMsg(2);
				} else {
					sendMsg(1);
					if (downloadFileSize == fileSize) {
						sendMsg(2);
					} else {
						sendMsg(3);
					}
				}

				// The rename happens only for a complete download, so a paused or cut-off run
				// leaves the temp file in place to resume from its length next time.
				if (downloadFileSize == fileSize) {
					if (!dest.getParentFile().exists())
						dest.getParentFile().mkdirs();

					if (file.renameTo(dest)) {
						if (file.exists()) {
							file.delete(); // 删除原文件
						}
					}
				}
				connection.disconnect();

				if (input != null) {
					input.close();
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Both streams are closed here as well, so an exception partway through the loop
				// does not leave the file handle open.
				closeQuietly(radomFile);
				closeQuietly(input);
				timer.finish();
				timer = null;
				showCloseTip();
				// isFinished is set only after the countdown in showCloseTip(), which blocks for
				// about five seconds.
				isFinished = downloadFileSize == fileSize;
			}
		}
		Constants.IS_HTTPS = true;
	}

	/**
	 * Returns the Content-Length of a 200 response, -1 if the server gives no length, and 0 for
	 * any other status or any exception.
	 */
	public long getRemoteFileSize(String urlPath) {

		MyUrlConnection myUrlConnection = MyUrlConnection.getInstance();
		long size = 0;
		Constants.IS_HTTPS = false;
		try {
			if (Constants.IS_HTTPS) {
				HttpsURLConnection connection = (HttpsURLConnection) myUrlConnection
						.getConnection(urlPath);
				connection.connect();
				if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
					size = connection.getContentLength();
				}
				connection.disconnect();
			} else {
				HttpURLConnection connection = (HttpURLConnection) myUrlConnection
						.getConnection(urlPath);
				connection.connect();
				if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					size = connection.getContentLength();
				}
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			Constants.IS_HTTPS = true;
		}
		return size;

	}

	/**
	 * Runs the whole transfer on the calling thread, including the sleeps in showCloseTip().
	 */
	public void download(String urlPath, Item item) {
		if (StringUtils.isBlank(urlPath)) {
			return;
		}

		String saveName = '.' + DownloadUtils.getNameViaLogicPath(item.logicalpath);
		String s = FileUtils.getInstance().getDownloadDir() + File.separator
				+ saveName;

		dest = new File(FileUtils.getInstance().getDownloadDir(),
				DownloadUtils.getSavePathViaLogicPath(item.logicalpath)); // 目标文件
		file = new File(s);
		File downloadDir = new File(FileUtils.getInstance().getDownloadDir(), "");
		// Paths that resolve outside the download directory are refused with message -1 before any
		// network request is made.
		if (!isWithinDir(downloadDir, dest) || !isWithinDir(downloadDir, file)) {
			sendMsg(-1);
			showCloseTip();
			return;
		}
		long remoteFileSize = getRemoteFileSize(urlPath); //remote file size
		// For anything but video the item's own filesize replaces the size reported by the server;
		// trim() and toUpperCase() fail if mediatype is null.
		String itemType = item.mediatype.trim().toUpperCase();
		
		// for non-video items, use the item's own file size
		if (!"VIDEO".equalsIgnoreCase(itemType)) {
			Log.d("Example_uHub", "===is item file size remoteFileSize=" + item.filesize + "/remoteFileSize"+remoteFileSize);
			remoteFileSize = item.filesize;
		}

		fileSize = remoteFileSize;
		destFileName = dest.getName();
		sendMsg(0); // 设置文件下载总的文件大小
		sendMsg(5); // 设置文件名
		// A zero total stops here with message -1; messages 0 and 5 have already been sent.
		if (fileSize == 0 || remoteFileSize == 0) {
			sendMsg(-1);
			showCloseTip();
			return;
		}

		if (fileSize >= remoteFileSize) {

			if (file.exists()) {
				long localFileSize = file.length();
				Log.d("Example_uHub", "Local file size : " + localFileSize);

				// A temp file that is already at least as long as the total gets no transfer, no
				// close countdown and no further message.
				if (localFileSize < remoteFileSize) {
					Log.d("Example_uHub",
							"Continue to download ,send message : sendMsg(0)");
					downloadFileSize = localFileSize;
					downByUrlConnection(urlPath, s);
				}

			} else {
				try {
					file.createNewFile();
					Log.d("Example_uHub", "file.getAbsolutePath() " + file.getAbsolutePath() +
							" file.getPath = " + file.getPath());
					Log.d("Example_uHub", "Downloading");
					// A fresh temp file starts the transfer at offset 0.
					downloadFileSize = new Long(0);
					downByUrlConnection(urlPath, s);

				} catch (IOException e) {
					sendMsg(6);
					e.printStackTrace();
				}
			}

		}
	}

	
	/**
	 * Same steps as download(), but the item's filesize is always taken as the total; the server
	 * size is requested only to be logged.
	 */
	public void downloadAtInfo(String urlPath, Item item) {
		if (StringUtils.isBlank(urlPath)) {
			return;
		}

		String saveName = '.' + DownloadUtils.getNameViaLogicPath(item.logicalpath);
		String s = FileUtils.getInstance().getDownloadDir() + File.separator
				+ saveName;

		dest = new File(FileUtils.getInstance().getDownloadDir(),
				DownloadUtils.getSavePathViaLogicPath(item.logicalpath)); // 目标文件
		file = new File(s);
		File downloadDir = new File(FileUtils.getInstance().getDownloadDir(), "");
		if (!isWithinDir(downloadDir, dest) || !isWithinDir(downloadDir, file)) {
			sendMsg(-1);
			showCloseTip();
			return;
		}
		long remoteFileSize = getRemoteFileSize(urlPath); //remote file size
		Log.d("Example_uHub", "remoteFileSize-==== = " + remoteFileSize);
		
		// the item's own file size is used as the total size
		remoteFileSize = item.filesize;

		fileSize = remoteFileSize;
		destFileName = dest.getName();
		
		sendMsg(0); // 设置文件下载总的文件大小
		sendMsg(5); // 设置文件名
		if (fileSize == 0 || remoteFileSize == 0) {
			sendMsg(-1);
			showCloseTip();
			return;
		}

		if (fileSize >= remoteFileSize) {

			if (file.exists()) {
				long localFileSize = file.length();
				Log.d("Example_uHub", "Local file size : " + localFileSize);

				if (localFileSize < remoteFileSize) {
					Log.d("Example_uHub",
							"Continue to download ,send message : sendMsg(0)");
					downloadFileSize = localFileSize;
					downByUrlConnection(urlPath, s);
				}

			} else {
				try {
					file.createNewFile();
					Log.d("Example_uHub", "file.getAbsolutePath() " + file.getAbsolutePath() +
							" file.getPath = " + file.getPath());
					Log.d("Example_uHub", "Downloading");
					downloadFileSize = new Long(0);
					downByUrlConnection(urlPath, s);

				} catch (IOException e) {
					sendMsg(6);
					e.printStackTrace();
				}
			}

		}
	}
	
	/**
	 * Close errors are printed and swallowed, so cleanup in a finally block cannot throw.
	 */
	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Compares canonical paths, so ".." segments are resolved first: base /d with target /d/../x
	 * gives /x, which does not start with "/d/", so the result is false.
	 */
	private static boolean isWithinDir(File base, File target) {
		try {
			String basePath = base.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			// The trailing separator keeps a sibling such as /dl2 from matching base /dl, and
			// makes the base directory itself not count as within.
			String prefix = basePath.endsWith(File.separator) ? basePath
					: basePath + File.separator;
			return targetPath.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Only flags 0, 1 and 5 carry a size or name; any other flag sends just its what code, plus
	 * the countdown value once closeView is non-zero.
	 */
	private void sendMsg(int flag) {
		Message msg = new Message();
		Bundle b = new Bundle();
		if (flag == 0) // 获取文件的总大小
		{
			// Sizes are sent through intValue(), so only values up to Integer.MAX_VALUE arrive
			// unchanged.
			b.putInt("download file total size", fileSize.intValue());
			msg.setData(b);
		} else if (flag == 1) // 写入文件操作
		{
			b.putInt("download file size", downloadFileSize.intValue());
			msg.setData(b);
		} else if (flag == 5) {
			b.putString("com.obmemex.android.multifileselection.filename",
					destFileName);
			msg.setData(b);
		}

		if (closeView != 0) {
			b.putInt("download close view", closeView);
			msg.setData(b);
		}

		msg.what = flag;
		handler.sendMessage(msg);
	}

	/**
	 * Waits one second, then sends message 4 four times, one second apart, with closeView counting
	 * 1 to 4; an interrupt ends the countdown early.
	 */
	private void showCloseTip()

	{

		try {
			Boolean over = false;
			Thread.sleep(1 * 1000);
			while (!over) // 显示4秒关闭界面
			{
				closeView++;
				sendMsg(4);
				if (closeView == 4) {
					over = true;
				}
				Thread.sleep(1 * 1000);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}
}
