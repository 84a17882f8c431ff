/*
 * Lists local audio from MediaUtils.getAudioList in one of three ways, chosen by path: every file
 * when path is null, distinct parent folders at the storage root in root mode, or else the files
 * directly inside path. It maps each logical path to its thumbnail path, and it decodes thumbnails
 * in background tasks into the soft-reference fileIcons cache, limiting how many decodes are
 * pending at once. Selection is kept as logical paths in selectedFileList, changed only while
 * holding a static lock. The parent tab activity receives the full list and is told when
 * activities are added.
 */
package com.obmemex.android.uhub;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.obmemex.android.uhub.model.MediaItem;
import com.obmemex.android.uhub.service.BusinessException;
import com.obmemex.android.uhub.util.AsyncServerTask;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.MediaUtils;

import java.io.File;
import java.lang.ref.SoftReference;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

public class LocalAudioList extends SDCardFilesActivity {
	/**
	 * It is static, so every instance shares it, and it guards every change to selectedFileList.
	 */
	static ReentrantLock lock = new ReentrantLock();
	ArrayList<MediaItem> items;
	/**
	 * This static queue holds the thumbnail paths that are being decoded, at most 20 at a time for
	 * all instances, so a path is not decoded twice at once.
	 */
	private static ArrayBlockingQueue<String> queue = new ArrayBlockingQueue<String>(20);
	boolean isRootPath;
	Map<String, String> thumbMaps;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These fields are set before super.onCreate, so onLoadData finds them ready if it runs
		// during that call.
		this.thumbMaps = new HashMap<String, String>();
		this.isRootPath = getIntent().getBooleanExtra("isRootPath", false);
		super.onCreate(savedInstanceState);
		folderBar.setVisibility(View.GONE);
	}

	@Override
	protected boolean shouldAddHeadView(String str){
		return false;
	}
	
	@Override
	protected void onLoadData() {
		items = MediaUtils.getAudioList(getApplicationContext());
		// With no path, every audio file is listed and the full items list goes to the grandparent
		// tab activity.
		if (this.path == null) {
			this.files = new File[items.size()];
			int i=0;
			for (MediaItem item : items) {
				this.files[i++] = new File(item.logicalpath);
				if (item.thumbnailencodedurl != null) this.thumbMaps.put(item.logicalpath, item.thumbnailencodedurl);
			}
			
			((LocalAudioTabActivity)getParent().getParent()).setData(items, null);
		
			return;
		} else {
			// Example: with root R, the files R/a/x.mp3, R/a/y.mp3 and R/z.mp3 give one entry,
			// R/a, because the set removes duplicates and R itself is removed.
			if (Environment.getExternalStorageDirectory().getPath().equals(this.path) && this.isRootPath) {
				Set<File> pathSet = new HashSet<File>();
				for (MediaItem item : items) {
					LogCat.d("item.logicalpath = " + item.logicalpath);
					File tmp = new File(item.logicalpath);
					if (item.thumbnailencodedurl != null) this.thumbMaps.put(item.logicalpath, item.thumbnailencodedurl);
					String tmpPath = tmp.getParent();
					pathSet.add(new File(tmpPath));
					
				}
				pathSet.remove(Environment.getExternalStorageDirectory());
				this.files = pathSet.toArray(new File[pathSet.size()]);
			} else {
				ArrayList<File> tempFiles = new ArrayList<File>();
				for (MediaItem item : items) {
					File tmp = new File(item.logicalpath);
					if (item.thumbnailencodedurl != null) this.thumbMaps.put(item.logicalpath, item.thumbnailencodedurl);
					// The comparison needs an exact string match on the direct parent, and files
					// that no longer exist are dropped.
					if (tmp.exists() && tmp.getParent().equals(this.path)) {
						tempFiles.add(tmp);
					}
				}
				
				this.files = tempFiles.toArray(new File[tempFiles.size()]);
			}
		}

		for (int i = 0; i < this.files.length; i++) {
			LogCat.d("files = " + this.files[i]);
		}
	}

	@Override
	protected void setAudioImage(final ImageView iconIV, int position) {
		// Folder entries have no mapping here, so they keep the default icon.
		final String thumbnailencodedurl = this.thumbMaps.get(this.files[position].getPath());
		LogCat.d("thumbnailencodedurl = " + thumbnailencodedurl);
		iconIV.setImageResource(R.drawable.all_file_song);
		if (thumbnailencodedurl != null) {
			Bitmap bitmap = null;
			SoftReference<Bitmap> softReference = this.fileIcons.get(thumbnailencodedurl);
			if (softReference != null) {
				LogCat.d("softReference");
				bitmap = softReference.get();
			}

			// On a cache miss the decode is skipped if the path is already queued or 20 decodes
			// are pending; the default icon stays and a later bind tries again.
			if (bitmap == null) {
				if (!queue.contains(thumbnailencodedurl)) {
					if (queue.size() < 20) {
						queue.add(thumbnailencodedurl);
						iconIV.setImageResource(R.drawable.all_file_song);
						new AsyncServerTask(this) {
							@Override
							protected void doSuccess(Object result) {
								if (result != null) {
									LocalAudioList.this.fileIcons.put(thumbnailencodedurl, new SoftReference<Bitmap>((Bitmap) result));
									// Message 1 asks currentHandler to refresh, so the next bind
									// finds the bitmap in the cache.
									Message msg = LocalAudioList.this.currentHandler.obtainMessage(1);
									LogCat.d("notification");
									msg.sendToTarget();
								}
								// The path leaves the queue even when decoding returned null, so
								// it can be tried again.
								queue.remove(thumbnailencodedurl);
							}

							@Override
							protected Object doSeverRequest(Object... params) throws BusinessException, SocketException {
								Bitmap bitmap = BitmapFactory.decodeFile(thumbnailencodedurl);
								return bitmap;
							}
						}.execute();
					}
				}
			} else {
				LogCat.d("setbitmap");
				iconIV.setImageBitmap(bitmap);
			}
		} else {
			iconIV.setImageResource(R.drawable.all_file_song);
		}
	}

	@Override
	protected Class getMyClass() {
		return LocalAudioList.class;
	}

	@Override
	protected void enableNextButton() {
		
	}
	
	@Override
	public void refreshData(MediaItem item, boolean isSelected) {
		currentHandler.sendEmptyMessage(1);
		try {
			lock.lock();
			// A null item or a null logicalpath changes nothing, and the adapter is not notified.
			if (item != null) {
				// A null logicalpath changes nothing.
				if (item.logicalpath != null) {
					// The contains check keeps each path in the list only once.
					if (isSelected && !selectedFileList.contains(item.logicalpath)) {
						LogCat.d("add item.logicalpath = " + item.logicalpath);
						selectedFileList.add(item.logicalpath);
					} else if (!isSelected) {
						selectedFileList.remove(item.logicalpath);
					}
					baseAdapter.notifyDataSetChanged();
					return;
				}
			}
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void setData(ArrayList data, String type) {
		
	}

	@Override
	public void refreshDatas(ArrayList<MediaItem> items, boolean isSelected) {
		LogCat.d("new items list size = " + (items != null ? items.size() : 0));
		try {
			lock.lock();
			if (items != null) {
				// The whole selection is replaced by these items' paths; a null list leaves it as
				// it was.
				this.selectedFileList.clear();
				for (MediaItem item : items) {
					this.selectedFileList.add(item.logicalpath);
				}
			}
		} finally {
			lock.unlock();
		}
		if (this.baseAdapter != null)this.baseAdapter.notifyDataSetChanged();
	}
	
	private ArrayList<MediaItem> filesToList() {
		ArrayList<MediaItem> resultItem = new ArrayList<MediaItem>();
		// Each item built here has only its type and path set.
		for (File file : this.files) {
			MediaItem tmp = new MediaItem();
			tmp.mediatype = "AUDIO";
			tmp.logicalpath = file.getPath();
			resultItem.add(tmp);
		}
		return resultItem;
	}

	
	@Override
	public ArrayList<MediaItem> getSelectedItems() {
		if (this.items == null || this.items.size() == 0) {
			return new ArrayList<MediaItem>();
		} else {
			// At the storage root the full items list is returned; elsewhere, including a null
			// path, items are built from the listed files.
			if (Environment.getExternalStorageDirectory().getPath().equals(this.path)) {
				return this.items;
			} else {
				return filesToList();
			}
		}
	}
	
	@Override
	protected void addActivity(Intent i) {
	    // The grandparent tab activity is notified after each added activity.
	    super.addActivity(i);
	    ((LocalAudioTabActivity)getParent().getParent()).notifyDataSetChange();
	}
}
