/*
 * Receives start requests carrying an integer "loadState" and handles each one before stopping.
 * State 2 opens the file at "fileDownloadPath" with a viewer chosen from the attached item's
 * mediatype. State 1 saves that path for the file browser and opens the browser. State 11
 * relaunches the app if none of its tasks are running. A downloaded file goes through
 * handleDownload, which also stores the item and path in fields, and then to playVideo, playMusic,
 * showPictrue or openFile; the players and the image viewer receive one-item lists through their
 * static fields.
 */
package com.obmemex.android.uhub.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.obmemex.android.uhub.ImageViewerActivity;
import com.obmemex.android.uhub.MusicPlayerActivity;
import com.obmemex.android.uhub.R;
import com.obmemex.android.uhub.SpaceFilesTabActivity;
import com.obmemex.android.uhub.SpaceInitActivity;
import com.obmemex.android.uhub.VideoPlayerActivity;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.MovieItem;
import com.obmemex.android.uhub.util.FileUtils;
import com.obmemex.android.uhub.util.FolderPreferencesUtil;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.ToastUtil;
import com.obmemex.android.uhub.view.XImageView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class OpenFileService extends Service {
	/**
	 * handleDownload compares Item.mediatype with VIDEO, AUDIO and PHOTO; any other value is
	 * opened as a generic file.
	 */
	protected static final String FOLDER = "FOLDER";
	protected static final String FILE = "FILE";
	protected static final String VIDEO = "VIDEO";
	protected static final String AUDIO = "AUDIO";
	protected static final String PHOTO = "PHOTO";
	public static final int CELLULAR_REQUEST = 5;
	protected static final String SHAREPHOTO = "SHAREPHOTO";
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is driven only by start intents.
		return null;
	}
	
	/**
	 * Set by handleDownload and read by openFile, which takes the extension from item.logicalpath,
	 * so openFile needs handleDownload to have run first.
	 */
	private Item item;
	private String path = "";
	
	@Override
	public void onStart(Intent intent, int startId) {
		LogCat.d("OpenFileService onStartCommand");
		
		// A missing extra reads as 0, which matches no branch, so such a request only stops the
		// service.
		int loadState = intent.getIntExtra("loadState", 0);
		
		if (loadState == 2){
			handleDownload(intent);
		}else if (loadState == 1){
			handleUpload(intent);
		}else if(loadState == 11){
			handleUploadFail();
		}

		// Asks the system to stop the service named by the start intent once the request has been
		// dispatched.
		stopService(intent);
		
		super.onStart(intent, startId);
	}
	private void handleUploadFail(){
		boolean isRunning = false;
        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        // Looks at up to 100 tasks; if any has its top or base activity in this package, the app
        // counts as running and nothing is started.
        List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);
        for (ActivityManager.RunningTaskInfo info : list) {
            if (info.topActivity.getPackageName().equals(this.getPackageName())
                    || info.baseActivity.getPackageName()
                            .equals(this.getPackageName())) {
                isRunning = true;
                break;
            }
        }
        if (!isRunning) {
            // The app has no running task: start it from its launcher activity
            Intent tmpi = new Intent(this, SpaceInitActivity.class);
            // A Service has no task of its own, so starting an activity from it needs
            // FLAG_ACTIVITY_NEW_TASK; the same holds for each startActivity below.
            tmpi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            tmpi.setAction(Intent.ACTION_MAIN);
            tmpi.addCategory(Intent.CATEGORY_LAUNCHER);
            this.startActivity(tmpi);
        }
	}
	private void handleUpload(Intent intent){
		path = intent.getStringExtra("fileDownloadPath");
		SharedPreferences sp = this.getSharedPreferences(
				"com.obmemex.android.uhub",				Context.MODE_PRIVATE);
		//saved these values for the SpaceFilesTabActivity to browse the right folder
		FolderPreferencesUtil.save(sp, "FILE_VIEW_SELECTION_SUBFOLDER",path);
		
        Intent i =new Intent(this,SpaceFilesTabActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
	}
	private void handleDownload(Intent intent){
				
		// Null when the intent has no such extra; the code below then only logs.
		item = (Item)intent.getSerializableExtra("download item");	 																

        path = intent.getStringExtra("fileDownloadPath");
        File file =new File(path);
        // A missing file shows a toast and opens nothing, whatever the item is.
        if(!file.exists()){
        	ToastUtil.textToast(getApplicationContext(), R.string.file_not_found, Toast.LENGTH_SHORT);
        }else {
        	if (item==null){
				LogCat.d("item==null");
			}else{
				String mediatype = item.mediatype;

				// logicalpath is overwritten with the local path, so every viewer below and
				// openFile's extension lookup work on the downloaded copy.
				item.logicalpath = path;
				LogCat.d("path=" + path);
				LogCat.d("item.logicalpath=" + item.logicalpath);

				if (mediatype.equals(VIDEO)){
					playVideo(item);
				} else if (mediatype.equals(AUDIO)){
					playMusic(item);
				} else if (mediatype.equals(PHOTO)){				

					((Item)item).thumbnailencodedurl = path;
						
					// The photo path is put in thumbnailencodedurl just above because showPictrue
					// copies from that field, not from logicalpath.
					showPictrue(item);

				} else//FILE
				{
					openFile(path);
				}
			}
        }
	}
	
	protected void openFile(String path) {
		
		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		String extension;
		if(path.lastIndexOf(".")==-1)
		{		 		
			 extension = "unkown";
		}
		else
		{
			 // Takes the text after the last dot and lower-cases it with Locale.ROOT so the result
			 // does not depend on the device locale; for example "/sdcard/Report.PDF" gives "pdf".
			 extension = item.logicalpath.substring(item.logicalpath.lastIndexOf(".")+1).toLowerCase(Locale.ROOT);
		}
		 // Returns null for an extension the map does not know, in which case the intent carries
		 // no type.
		 String mimeType = myMime.getMimeTypeFromExtension(extension);
		
		 File f = new File(path);
		 Uri uriPath = Uri.fromFile(f);
		 Intent newIntent = new Intent(Intent.ACTION_VIEW);
		 newIntent.setDataAndType( uriPath, mimeType);
		 newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try 
			{
				startActivity(newIntent);
			} 
			catch (ActivityNotFoundException e) 
			{			
				// Raised when no installed app handles the URI and type pair.
				ToastUtil.textToastShowLong(this, R.string.unknown_file_type);
			}
	}

	private void playVideo(Item item) {
		// The item must be a MovieItem or this cast throws ClassCastException.
		MovieItem videoItem = (MovieItem)item;
		((MovieItem)videoItem).logicalpath = path;
		// video status "F" cannot be played
		String status = videoItem.status;
		// Status "F" returns before anything is launched.
		if(status.equals("F"))
		{
			return;
		}
		
		if((status.equals("Y")))
		{
			
		}
		Log.d("PCCW_uHub", "==========SpaceFilesActivity======PlayVideo");
		Intent i = new Intent(this,VideoPlayerActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ArrayList<Item> videoList = new ArrayList<Item>();
		videoList.add(item);
		// The player gets its list through static fields rather than extras, so these are set
		// before startActivity; index 0 selects the only item and lastPos is reset to 0.
		VideoPlayerActivity.itemList = videoList;
		VideoPlayerActivity.index = 0;
		VideoPlayerActivity.lastPos = 0;
		i.putExtra("isLocalFile", true);
		startActivity(i);
	}
	
	private void playMusic(Item item){
		
		Intent i = new Intent(this, MusicPlayerActivity.class);
		i.putExtra("shuffle_music_player", false);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("isLocalFile", true);
		// Same static-field hand-off as playVideo, with shuffle turned off through the extra
		// above.
		MusicPlayerActivity.index = 0;
		ArrayList<Item> musicList = new ArrayList<Item>(); 
		musicList.add(item);
		MusicPlayerActivity.itemList = musicList;
		startActivity(i);
	}
	
	private void showPictrue(Item item)
	{
		// A null thumbnailencodedurl opens nothing; handleDownload sets it to the path before
		// calling.
		if(item.thumbnailencodedurl!=null){
			ArrayList<Item> itemList2 = new ArrayList<Item>();
			itemList2.add(item);
			// indexOf on a one-item list gives 0.
			ImageViewerActivity.index = itemList2.indexOf(item);
			ImageViewerActivity.itemList = itemList2;
		
			// Sets a global XImageView flag before the viewer starts.
			XImageView.isAllLoaded=true;
			Intent i2 = new Intent(this,ImageViewerActivity.class);
			i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			// Copies the photo into the cache file named by item.id; the viewer starts only when
			// copyFile returns 0, and a failed copy is only logged.
			int result = copyFile(item.thumbnailencodedurl, item.id);
			if(result ==0)
			{
				LogCat.d("copy file success");
				startActivity(i2);
			}else
			{
				LogCat.d("copy file fail");
			}
		}
	}
	
	/**
	 * Decodes the image at path, re-encodes it in memory as JPEG at quality 50, recycles the
	 * bitmap and writes the bytes to the cache file for imgfileid. The inner try logs and swallows
	 * any exception, while the outer finally closes the stream whether or not the write worked.
	 */
	private void saveImageToCache(String imgfileid,
			String path) {
		FileOutputStream fos = null;
		try {
			try {
				File file = FileUtils.getInstance()
						.getCacheFile(imgfileid);
				Bitmap bitmap = BitmapFactory.decodeFile(path);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);		
				
				if (bitmap != null && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
				byte[] buffer = out.toByteArray();

				fos = new FileOutputStream(file);
				fos.write(buffer);
				fos.flush();

			} catch (Exception e) {
				Log.w("PCCW_uHub",
						"saveImageToCache faild to write sd card", e);
			}
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}
	
	/**
	 * Copies srcFile byte for byte into the cache file that FileUtils names for destFile. Returns
	 * 0 on success, or -1 when opening, reading, writing or closing throws. It is static and
	 * touches no service state.
	 */
	public static int copyFile(String srcFile,String destFile )
	{

		File fleSrc = new File(srcFile);

		File fleDest = FileUtils.getInstance().getCacheFile(destFile);

		int  result = 0;

		BufferedInputStream bufferedInputStream = null;

		BufferedOutputStream bufferedOutputStream = null;

		try {

			bufferedInputStream = new BufferedInputStream(new FileInputStream(fleSrc));

			bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(fleDest));

			// Copies in 5,120-byte chunks: a 12,000-byte file takes reads of 5120, 5120 and 1760
			// bytes, then read returns -1.
			byte[] bt = new byte[1024 * 5];

			int len = -1;


			while ((len = bufferedInputStream.read(bt)) != -1) {

				// Writes only len bytes, since the last read usually fills only part of the
				// buffer.
				bufferedOutputStream.write(bt, 0, len);

			}

			bufferedOutputStream.flush(); // flush all the data from buffer

		} catch (Exception e) {

			e.printStackTrace();

			result =-1;

		} finally {

			try {

				if (bufferedInputStream != null) 

					bufferedInputStream.close();

				if (bufferedOutputStream != null) 

					bufferedOutputStream.close();

			} catch (IOException e) {

				e.printStackTrace();

				result =-1;
			}

		}
		return result;
	}
}
