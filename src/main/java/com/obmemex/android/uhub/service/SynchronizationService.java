/*
 * Background service that copies local images missing from the server's sync folder, one at a
 * time, while syncing is enabled and Wi-Fi is connected. onCreate calls prepareUpload, which stops
 * the service if syncing is not allowed; otherwise an async task lists the remote folder and the
 * local images, picks the first local image whose file name is absent remotely and still exists on
 * disk, and starts an Uploader for it. After starting an upload it sends a handler message, which
 * re-runs prepareUpload to look for the next candidate. onDestroy clears the flag and cancels the
 * running uploader.
 */
package com.obmemex.android.uhub.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.obmemex.android.common.network.NetworkStatusHelper;
import com.obmemex.android.uhub.model.FileInfo;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.MediaItem;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.MediaUtils;

import java.io.File;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class SynchronizationService extends Service {
	
	/**
	 * Remote folder that getSyncItems lists and startUpload targets.
	 */
	private static final String SYNC_PATH = "/SPACE/CLOUD/SYNC";
	
	/**
	 * Together with Wi-Fi, gates every step: needSync() is checked before the scan, before each
	 * upload, and on each handler message, and onDestroy clears the flag.
	 */
	private boolean needSync = false;
	Uploader mUploader;

	/**
	 * Any message re-runs prepareUpload on the service's main thread; if syncing is no longer
	 * allowed, that call stops the service.
	 */
	Handler handler = new Handler(){
		public void dispatchMessage(Message msg) {
			if(needSync()){
				prepareUpload();
			}
		};
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		prepareUpload();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_NOT_STICKY means the system does not recreate the service after killing it; the
		// work starts from onCreate, not here.
		return Service.START_NOT_STICKY;
	}
	
	
	private boolean needSync(){
		return needSync && NetworkStatusHelper.getInstance().isWifiConnected(getApplicationContext());
	}
	
	/**
	 * Stops the service when syncing is not allowed; otherwise it fetches both lists and attempts
	 * an upload inside an AsyncServerTask.
	 */
	private void prepareUpload(){
		if(!needSync()){
			stopSelf();
		}else{
			LogCat.d("SynchronizationService prepareUpload");
			AsyncServerTask act = new AsyncServerTask(getApplicationContext()) {
				protected void doSuccess(Object result) {
				}
				protected Object doSeverRequest(Object... params)
						throws BusinessException, SocketException {
					ArrayList<Item> syncItems = getSyncItems();
					ArrayList<Item> sdcardItems = getSdcardItems();
					tryToUpload(syncItems, sdcardItems);
					return null;
				}
			};
			act.execute();
		}
	}
	private void startUpload(Item item){
		if(needSync()){
			LogCat.d("SynchronizationService start to upload");
			FileInfo info = new FileInfo();
			info.srcpath = item.logicalpath;
			info.destpath = SYNC_PATH;
			info.currentSize = 0;
			// File.length returns 0 for a path that does not exist.
			info.totalSize = new File(item.logicalpath).length();
			info.id = -2;
			mUploader = new Uploader(getApplicationContext(), info);
			mUploader.onStartCommand();
			// Queues a message so that the handler calls prepareUpload again for the next
			// candidate.
			handler.sendEmptyMessage(0);
		}
	}
	
	private void tryToUpload(ArrayList<Item> syncItems,
			ArrayList<Item> sdcardItems) {
		LogCat.d("SynchronizationService tryToUpload");
		// Each round removes one candidate from sdcardItems, so the recursion ends after at most
		// as many rounds as there are local images. A file that no longer exists is skipped and
		// the search continues.
		if(sdcardItems.size() == 0 || !needSync()){
			return;
		}
		Item uploadedItem = findWillUploadedItem(syncItems, sdcardItems);
		if(uploadedItem == null){
			return;
		}
		LogCat.d("SynchronizationService uploadedItem != null");
		sdcardItems.remove(uploadedItem);
		if(checkIfCouldUpload(uploadedItem)){
			startUpload(uploadedItem);
		}else{
			tryToUpload(syncItems, sdcardItems);
		}
	}
	private boolean checkIfCouldUpload(Item item){
		boolean canUpload = false;
		File file = new File(item.logicalpath);
		if(file.exists()){
			canUpload = true;
		}
		return canUpload;
	}
	private ArrayList<Item> getSyncItems() throws BusinessException{
		Object[] objects = new Object[] {"act", "shareitemlist","parentpath",SYNC_PATH,"orderby","name"};
		ArrayList<Object> params = new ArrayList<Object>(20);
		params.addAll(Arrays.asList(objects));
		params.add("start");
		params.add(0);
		params.add("count");
		params.add(0);
		
		// Raw cast of the fetched list's items; start 0 and count 0 are sent as the paging values.
		ArrayList<Item> syncItems = (ArrayList) SpaceService.getInstance().fetchList(
				params).items;
		return syncItems;
	}
	private ArrayList<Item> getSdcardItems() throws BusinessException{
		ArrayList<Item> sdcardItems = new ArrayList<Item>();
		Map<Integer,MediaItem> pathsMap = new HashMap<Integer,MediaItem>();
		
		// queryImageList fills the map, and HashMap iteration order is unspecified, so the order
		// in which images are chosen is not defined.
		MediaUtils.queryImageList(getApplicationContext(), pathsMap);
		
		sdcardItems.addAll(pathsMap.values());
		return sdcardItems;
	}
	/**
	 * Returns the first local image whose file name matches no remote item's name, ignoring case;
	 * for example, .../IMG_1.JPG counts as synced when the server lists img_1.jpg. With no remote
	 * items the first local image is chosen, and null means every local image already has a match.
	 */
	private Item findWillUploadedItem(ArrayList<Item> syncItems,
			ArrayList<Item> sdcardItems) {
		boolean existInSync;
		Item item = null;
		for(Item tmpSdcardItem : sdcardItems){
			existInSync = false;
			for(Item tmpSyncItem : syncItems){
				File file = new File(tmpSdcardItem.logicalpath);
				LogCat.d("tmpSdcardItem.name = " + file.getName());
				LogCat.d("tmpSyncItem.name = " + tmpSyncItem.name);
				
				if(file.getName().equalsIgnoreCase(tmpSyncItem.name)){
					existInSync = true;
					break;
				}
			}
			if(existInSync == false){
				item = tmpSdcardItem;
				break;
			}
		}
		return item;
	}
	
	@Override
	public void onDestroy() {
		// Clears the flag and cancels only when an upload was started.
		if(mUploader != null){
			needSync = false;
			mUploader.cancelTask();
		}
		super.onDestroy();
	}
}
