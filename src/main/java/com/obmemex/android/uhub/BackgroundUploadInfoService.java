/*
 * Runs file uploads in the background, one Uploader per file id, and caps how many run at once at
 * the limit from MediaUtils.getMaxUploadCount. Each start command carries an id. If a slot is
 * free, an Uploader is registered and the file's state is written to the database. The upload then
 * runs in an AsyncServerTask on AsyncTask.LOAD_THREAD_EXECUTOR; with no free slot the file is only
 * marked waiting. When a task finishes or is cancelled, its entry leaves the map and, while room
 * remains, BackGroundLoadService.onStartNext is asked to start the next file. A receiver on the
 * LOAD_ACTION broadcast cancels one or all uploads and then brings the running count back to the
 * current limit, and onDestroy cancels everything left.
 */
package com.obmemex.android.uhub;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.obmemex.android.uhub.gallery.AsyncTask;
import com.obmemex.android.uhub.model.FileInfo;
import com.obmemex.android.uhub.service.BackGroundLoadService;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.service.UploadService;
import com.obmemex.android.uhub.service.Uploader;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.DataBaseUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.MediaUtils;
import com.obmemex.android.uhub.util.ProgressUtils;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

public class BackgroundUploadInfoService extends Service{
	
	public static final String ACTION = "com.obmemex.ubub.progress";
	public static final int FILE_NO_FOUND = 5;
	public static final int EXCED_STORAGE = 8;
	private static final int MAX_COUNT = 5;
	private static final int MIN_COUNT = 1;
	private File file;
	private String  path;
	private String pathAlias;
	private FileInfo fileInfo;
	private ArrayList<String> fileList;
	private String itemid;
	private LoadReceiver receiver;
	private long id;
	private boolean isPause = false;
	private boolean isFinished = false;
	private List<String> uploadList = new ArrayList<String>();
	private int resultCode = -1 ;
	private boolean isShowPressView = true ;
	private long offset = (long)0;
	private long PARTSIZE = (long)(1024 * 1024);
	UploadService uploadService;
	boolean isStopAll = false; 
	
	/**
	 * Running uploads keyed by file id, and its size is the running count that the limit is
	 * checked against. Insertion order matters: handlerThreadCount trims by position, so the
	 * uploads added last are the ones suspended.
	 */
	private Map<Long,Uploader> uploaders = new LinkedHashMap<Long, Uploader>();
	private int maxThreadCount = 2;

	/**
	 * Guards only the admission check in onStartCommand. Because tryLock does not wait, a start
	 * command arriving while the lock is held does nothing for its id.
	 */
	private ReentrantLock lock = new ReentrantLock();
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		// The service is only started, never bound, so no binder is returned.
		return null;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Paired with the unregisterReceiver call at the start of onDestroy.
		receiver = new LoadReceiver();
		this.registerReceiver(receiver, new IntentFilter(
				"com.obmemex.android.uhub.LOAD_ACTION"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if (intent != null) {
			// -1 is the default when the extra is missing, so intents without an id are ignored.
			this.id = intent.getLongExtra("id", -1);
			if (this.id != -1) {
				boolean canUpload = false;
				if(lock.tryLock()){
					try{
						// For example, with a limit of 2 and two uploaders already in the map, the
						// file gets state 0 and nothing starts.
						if (canUploadedNext()) {
							if(!uploaders.containsKey(id)){
								Uploader uploader = new Uploader(getApplicationContext(), id);
								uploaders.put(id, uploader);
								
								LogCat.d("= =================");
								Collection<Uploader> uploderlist = uploaders.values();
								for (Uploader upl : uploderlist) {
									LogCat.d("id  = "+ upl.id +" , path = " + upl.fileList.get(0));
								}
								LogCat.d("= = = = ==============");
								canUpload = true;
								
							}else{
								// An id that is already running gets no second Uploader; the next
								// queued file is requested instead.
								startNext(id);
							}
						} else {
							canUpload = false;
							// no free slot: mark the file as waiting
							DataBaseUtils.getInstance(BackgroundUploadInfoService.this).updateFileState(id, 0);
						}	
					}	finally {
						lock.unlock();
					}
				}
				
				// The database write and the task launch happen after the lock is released, so
				// neither holds it.
				if (canUpload) {
					DataBaseUtils.getInstance(BackgroundUploadInfoService.this).updateFileState(id, 2);
					startUpload(id);
				}
			}
		}
		return START_NOT_STICKY;	
	}
	
	private void startNext (long id) {
		// Choosing and starting the next queued file is left to BackGroundLoadService, which gets
		// the id just handled and the constant 1.
		new BackGroundLoadService(getApplicationContext()).onStartNext(id,1);
	}

	
	
	/**
	 * The limit is read again on every call, so a changed setting takes effect at the next check.
	 */
	private boolean canUploadedNext() {
		int count = MediaUtils.getMaxUploadCount(this);
		return uploaders.size() < count;
	}


	private void startUpload(final long id) 
	{
		LogCat.d("getApplicationContext() = "+this.getApplicationContext());
		LogCat.d("id = "+id);
		
		final AsyncServerTask asyncServerTask = new AsyncServerTask(BackgroundUploadInfoService.this) {
			
			// Captured when the task is built, so doSeverRequest works on this instance even if
			// the map entry for the id is replaced later.
			Uploader uploader = uploaders.get(id);
			@Override
			protected void doSuccess(Object result) 
			{
			}

			@Override
			protected Object doSeverRequest(Object... params) throws BusinessException, SocketException 
			{
				if(uploader != null) {
					// The whole upload runs here on the executor thread; null is returned, so
					// doSuccess has no result to use.
					uploader.onStartCommand();
				}
				return null;
			}

			@Override
			protected void done(Object result) 
			{
				LogCat.d("test upload number finish upload =  , id = "+ id);
				ProgressUtils.getInstance().stopProgress(BackgroundUploadInfoService.this.getApplicationContext());
				
				// The identity check keeps a newer Uploader that was registered under the same id
				// after this one was cancelled.
				if (uploaders.get(id)==uploader) {
					uploaders.remove(id);
				}
				
				
				if (canUploadedNext()) {
					startNext(id);
				}
			}
			@Override
			protected void onCancelled() {
				uploaders.remove(id);
				super.onCancelled();
			}
		};
		
		// Handing the task to the Uploader before execution lets cancelTask and suspendedTask
		// reach it.
		uploaders.get(id).settask(asyncServerTask);	
		asyncServerTask.executeOnExecutor(AsyncTask.LOAD_THREAD_EXECUTOR, "");
		// Asking for the next file right after the launch fills the remaining slots;
		// onStartCommand decides whether each one fits.
		startNext(id);
}
	
	/**
	 * Acts only when maxcount is between 1 and 5 and something is running. Example: the limit
	 * drops to 1 with three uploaders, so entries at positions 1 and 2 get state 0 and are
	 * suspended while the first keeps going. When the limit rises above the count, only one
	 * startNext call is made, with the first key.
	 */
	private void handlerThreadCount (int maxcount) {
		int currentThreadCount = uploaders.size();
		if (maxcount >= MIN_COUNT && maxcount <= MAX_COUNT && currentThreadCount > 0) {
			
			ArrayList<Uploader> uploaderList = new ArrayList<Uploader>();
			uploaderList.addAll(uploaders.values());
			
			if (currentThreadCount > maxcount) {
				// suspend the uploads beyond the new limit
				for (int i= maxcount; i<currentThreadCount; i ++) {
					DataBaseUtils.getInstance(getApplicationContext()).updateFileState(uploaderList.get(i).id, 0);
					suspendedTask(uploaderList.get(i));
				}
				
					
			}else if (currentThreadCount < maxcount) {
				for (long id: uploaders.keySet()) {
					startNext(id);
					break;
				}
			}
			
		}
	}
	
	

    private void cancelTask (Uploader uploader) {
    	if (uploader !=null) {
    		uploader.cancelTask();
		}
    }
   
    private void suspendedTask (Uploader uploader) {
    	if (uploader !=null) {
    		uploader.suspendedTask();
		}
    }
	@Override
	public void onDestroy()
	{
		this.unregisterReceiver(receiver);
		
		Set<Long> uploaderKey = null;
		long id = 0;
		if(uploaders != null)
		{
			synchronized(uploaders)
			{
				uploaderKey = uploaders.keySet();
				for(Iterator<Long> it = uploaderKey.iterator(); it.hasNext();)
				{
					id = it.next();
					cancelTask(uploaders.get(id));
					// Removing through the iterator empties the map without the
					// ConcurrentModificationException that uploaders.remove would cause inside
					// this loop.
					it.remove();
				}
			}
		}
		
		super.onDestroy();
	}
	
	private class LoadReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
		
			// Every extra defaults to 0, so a bare broadcast matches no case and only the
			// rebalancing at the end runs.
			int loadState = intent.getIntExtra("loadState", 0);
			LogCat.d("loadState="+loadState);
			int status = intent.getIntExtra("state_load", 0);
			long compareid = intent.getLongExtra("id", 0);
			// Read before the switch and applied after any cancellations, so freed slots count
			// against the current limit.
			int maxcount = MediaUtils.getMaxUploadCount(context);
			
			switch (loadState) {
			case 3343:		
				if(status == 1)
				{
					
					//cancel all
					if (compareid == -1) {
						isStopAll = true;
					
						// Each uploader is cancelled and its file gets state 1. The map is cleared
						// once after the loop, because clearing inside the loop would break the
						// iteration.
						Set<Long> uploaderKeys = uploaders.keySet();
						for(long tmpid : uploaderKeys)
						{
							final Uploader uploader = uploaders.get(tmpid);
							cancelTask(uploader);
							if(uploader!=null)
							{
								DataBaseUtils.getInstance(BackgroundUploadInfoService.this).updateFileState(tmpid,1);
							}
						}	
						uploaders.clear();
					}else { //cancel only one
						// The entry is removed before cancelling, and state 1 is written even when
						// no Uploader existed for the id.
						Uploader uploader = uploaders.get(compareid);
						final Uploader tempUploader = uploader;
						LogCat.d("id = "+compareid+"uploader = "+uploader);
						uploaders.remove(compareid);
						cancelTask(tempUploader);
						DataBaseUtils.getInstance(BackgroundUploadInfoService.this).updateFileState(compareid,1);
					}						
					
					
				}
				break;
			case 3332:
				// These cases only set flags on uploadService, and only when it is set.
				if (uploadService != null) {
					uploadService.isCancel = true;
				}
				break;
			case -1:
				if (uploadService != null) {
					uploadService.cancelConfirm = true;
				}
				break;
			}						
			// Runs for every broadcast, whatever its state.
			handlerThreadCount(maxcount);	
		}
	}
}
