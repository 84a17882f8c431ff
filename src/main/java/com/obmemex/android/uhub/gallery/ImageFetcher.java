/*
 * Loads a bitmap for each ImageView on a background thread, caches it in memory and shows it once
 * it is ready. A caller creates the fetcher with a size, may turn on thumbs and a cache, then
 * calls loadImage on the UI thread for each view. loadImage first checks the memory cache under a
 * key built from the data, the size and the thumb flag. On a miss it starts a BitmapWorkerTask,
 * which waits while work is paused, decodes the file (remote data is first downloaded into the
 * disk cache) and stores the result in the memory cache. The result reaches the view only if that
 * task is still the one registered for it in mTasks.
 */
package com.obmemex.android.uhub.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.util.ImageLoader;
import com.obmemex.android.uhub.util.LogCat;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Loads images into ImageViews off the UI thread. The data is either a local file path or an
 * http(s) image URL of the server, which gets the size and session appended. Bitmaps are
 * decoded down to the image size and kept in the ImageCache.
 */
public class ImageFetcher {

	/**
	 * Length of the fade-in, in milliseconds, passed to startTransition.
	 */
	private static final int FADE_IN_TIME = 200;

	private final Context mContext;
	private int mImageWidth;
	private int mImageHeight;
	private boolean mIsThumbs = false;
	private boolean mFadeInBitmap = true;
	/**
	 * Read by every task: when true, tasks that have not started decoding return null, and
	 * finished ones leave their views alone.
	 */
	private boolean mExitTasksEarly = false;
	private boolean mPauseWork = false;
	/**
	 * Paused tasks wait on this lock; setPauseWork(false) wakes them.
	 */
	private final Object mPauseWorkLock = new Object();
	private ImageCache mImageCache;

	/**
	 * The load running for each view; used on the UI thread only.
	 */
	private final Map<ImageView, BitmapWorkerTask> mTasks = new WeakHashMap<ImageView, BitmapWorkerTask>();

	public ImageFetcher(Context context, int imageSize) {
		mContext = context;
		setImageSize(imageSize);
	}

	public void setImageSize(int size) {
		setImageSize(size, size);
	}

	public void setImageSize(int width, int height) {
		mImageWidth = width;
		mImageHeight = height;
	}

	/**
	 * Thumbnails are cropped to fill exactly the image size (server URLs ask for a square).
	 */
	public void setIsThumbs(boolean isThumbs) {
		mIsThumbs = isThumbs;
	}

	/**
	 * The cache lives as long as this fetcher; the activities using it handle configuration
	 * changes themselves, so it is not kept in a fragment of fragmentManager.
	 */
	public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
		mImageCache = new ImageCache(cacheParams);
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeInBitmap = fadeIn;
	}

	public void setExitTasksEarly(boolean exitTasksEarly) {
		mExitTasksEarly = exitTasksEarly;
		// Unpausing here wakes tasks that are blocked in doInBackground, so they can see
		// mExitTasksEarly and return.
		setPauseWork(false);
	}

	public void setPauseWork(boolean pauseWork) {
		synchronized (mPauseWorkLock) {
			mPauseWork = pauseWork;
			if (!mPauseWork) {
				// Wakes every waiting task; each one checks mPauseWork again in its loop.
				mPauseWorkLock.notifyAll();
			}
		}
	}

	/**
	 * A view tagged "VIDEO" shows a frame of the video when data is not an image file.
	 */
	public void loadImage(Object data, ImageView imageView) {
		// Example: data "/sdcard/a.jpg" at 200x200 with thumbs on gives
		// "/sdcard/a.jpg_200x200_thumb". The same file at another size or in another mode gets its
		// own memory entry and its own disk file.
		String key = data + "_" + mImageWidth + "x" + mImageHeight + (mIsThumbs ? "_thumb" : "");
		BitmapWorkerTask task = mTasks.get(imageView);
		if (task != null) {
			// The same image is already loading for this view, for example when a list binds the
			// same row again, so the running task is kept.
			if (task.key.equals(key)) {
				return;
			}
			// A reused view now wants another image. The old task is cancelled and unregistered,
			// so its onPostExecute finds a different task, or none, in mTasks and does not
			// overwrite the view.
			task.cancel(true);
			mTasks.remove(imageView);
		}
		Bitmap bitmap = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
			return;
		}
		// Clears the old picture so that a recycled view does not show it while the new one loads.
		imageView.setImageDrawable(null);
		// String.valueOf turns null data into the text "null".
		task = new BitmapWorkerTask(String.valueOf(data), key, imageView);
		mTasks.put(imageView, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void clearMemoryCache() {
		if (mImageCache != null) {
			mImageCache.clearMemoryCache();
		}
	}

	public void flushCache() {
		if (mImageCache != null) {
			mImageCache.flush();
		}
	}

	public void closeCache() {
		if (mImageCache != null) {
			mImageCache.close();
		}
	}

	public boolean getConnectionStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * The size and thumb mode are copied when the task is created, so changing them on the fetcher
	 * later does not affect loads already running. The view is held weakly, so a pending task does
	 * not keep it alive.
	 */
	private class BitmapWorkerTask extends AsyncTask<Object, Object, Bitmap> {
		private final String data;
		private final String key;
		private final boolean isVideo;
		private final int width = mImageWidth;
		private final int height = mImageHeight;
		private final boolean isThumbs = mIsThumbs;
		private final WeakReference<ImageView> imageViewReference;

		BitmapWorkerTask(String data, String key, ImageView imageView) {
			this.data = data;
			this.key = key;
			// The tag is read here, on the UI thread, when the task is created.
			this.isVideo = "VIDEO".equals(imageView.getTag());
			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			synchronized (mPauseWorkLock) {
				// cancel(true) interrupts the thread, which ends the wait. The interrupt is then
				// swallowed, and the loop checks isCancelled again.
				while (mPauseWork && !isCancelled()) {
					try {
						mPauseWorkLock.wait();
					} catch (InterruptedException e) {
					}
				}
			}
			if (isCancelled() || mExitTasksEarly) {
				return null;
			}
			Bitmap bitmap = null;
			try {
				// Remote data goes through the disk cache file; the decode always reads from a
				// file.
				if (data.startsWith("http://") || data.startsWith("https://")) {
					bitmap = decodeFile(download().getPath());
				} else {
					bitmap = decodeFile(data);
					// decodeFile returns null for data that is not an image. For views tagged
					// VIDEO, the platform then builds a frame from the video.
					if (bitmap == null && isVideo) {
						bitmap = ThumbnailUtils.createVideoThumbnail(data,
								MediaStore.Images.Thumbnails.MINI_KIND);
					}
				}
				// extractThumbnail crops the centre to exactly width x height and recycles the
				// input bitmap.
				if (bitmap != null && isThumbs) {
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,
							ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
				}
			} catch (Exception e) {
				LogCat.e("ImageFetcher", "load failed: " + data + " " + e);
			} catch (OutOfMemoryError e) {
				LogCat.e("ImageFetcher", "out of memory: " + data);
			}
			// The bitmap is stored even if the task was cancelled in the meantime, so a later
			// loadImage with the same key finds it.
			if (bitmap != null && mImageCache != null) {
				mImageCache.addBitmapToMemCache(key, bitmap);
			}
			return bitmap;
		}

		/**
		 * Downloads the image once into the disk cache and returns its file.
		 */
		private File download() throws Exception {
			// The disk file is named by the same key, so an existing file skips the network. The
			// size asked for is the larger side: 200x120 gives "200".
			File file = mImageCache.getDiskCacheFile(key);
			if (!file.exists()) {
				String size = String.valueOf(Math.max(width, height));
				byte[] bytes = isThumbs ? SpaceService.getInstance().downloadThumbnail(data, size)
						: SpaceService.getInstance().downloadBigPic(data, size);
				FileOutputStream out = new FileOutputStream(file);
				try {
					out.write(bytes);
				} finally {
					out.close();
				}
			}
			return file;
		}

		/**
		 * Decodes in two passes, first the bounds only and then a sampled decode. Example: a
		 * 1600x1200 file at 200x200 gets sample size 4 and decodes to 400x300.
		 */
		private Bitmap decodeFile(String path) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			options.inSampleSize = ImageLoader.sampleSize(options, width, height);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			ImageView imageView = imageViewReference.get();
			// A task replaced by a newer load for this view finishes here without touching it.
			if (imageView == null || mTasks.get(imageView) != this) {
				return;
			}
			mTasks.remove(imageView);
			if (bitmap == null || mExitTasksEarly) {
				return;
			}
			// Fades from transparent to the bitmap instead of swapping it in at once.
			if (mFadeInBitmap) {
				TransitionDrawable drawable = new TransitionDrawable(new Drawable[] {
						new ColorDrawable(Color.TRANSPARENT),
						new BitmapDrawable(mContext.getResources(), bitmap) });
				imageView.setImageDrawable(drawable);
				drawable.startTransition(FADE_IN_TIME);
			} else {
				imageView.setImageBitmap(bitmap);
			}
		}
	}
}
