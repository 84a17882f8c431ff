/*
 * Enum singleton that loads remote bitmaps into views. loadBitmap records which URL each view now
 * wants, shows a cached bitmap or the placeholder, and otherwise queues a job on a pool of five
 * threads. The job downloads, scales and caches the bitmap, then posts to the main thread, which
 * sets it only if the view still maps to the same URL.
 */
package com.obmemex.android.uhub.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads remote thumbnails into list rows off the UI thread. Bitmaps are kept in a memory cache by
 * URL, and a (recycled) view gets a bitmap only while it is still bound to that URL.
 */
public enum BitmapManager {
	INSTANCE;

	/**
	 * Capacity is one eighth of the maximum heap, in bytes, since sizeOf counts row bytes times
	 * height: a 64 MB heap gives an 8 MB cache.
	 */
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String url, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};
	/**
	 * Weak keys let views that are gone drop out; the map is synchronized because it is used from
	 * more than one thread.
	 */
	private final Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService pool = Executors.newFixedThreadPool(5);
	private Bitmap placeholder;

	public void setPlaceholder(Bitmap bmp) {
		placeholder = bmp;
	}

	public Bitmap getBitmapFromCache(String url) {
		return cache.get(url);
	}

	public void setBitmapToCache(String url, Bitmap bitmap) {
		cache.put(url, bitmap);
	}

	public void loadBitmap(String url, ImageView imageView, int width, int height) {
		loadBitmap(url, imageView, width, height, placeholder);
	}

	public void loadBitmap(String url, ImageView imageView, int width, int height,
			Bitmap placeholder) {
		// Recorded first, so a job still running for the view's earlier URL fails the check in
		// queueJob and leaves the view alone.
		imageViews.put(imageView, url);
		Bitmap bitmap = getBitmapFromCache(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			imageView.setImageBitmap(placeholder);
			queueJob(url, imageView, width, height);
		}
	}

	/**
	 * An empty URL (no photo) only shows the placeholder.
	 */
	public void loadBitmapInShareRequestActivity(String url, ImageView imageView,
			int width, int height, Bitmap placeholder) {
		if ("".equals(url)) {
			// Removing the mapping keeps a pending job for an earlier URL from replacing the
			// placeholder.
			imageViews.remove(imageView);
			imageView.setImageBitmap(placeholder);
		} else {
			loadBitmap(url, imageView, width, height, placeholder);
		}
	}

	private void queueJob(final String url, final ImageView imageView,
			final int width, final int height) {
		pool.submit(new Runnable() {
			@Override
			public void run() {
				// Nothing merges duplicate requests: the same URL queued for several views is
				// downloaded once per view.
				final Bitmap bitmap = downloadBitmap(url, width, height);
				if (bitmap == null) {
					return;
				}
				setBitmapToCache(url, bitmap);
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (url.equals(imageViews.get(imageView))) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private Bitmap downloadBitmap(String url, int width, int height) {
		InputStream in = null;
		try {
			in = new URL(url).openStream();
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			if (bitmap == null) {
				return null;
			}
			// Scaled to exactly width x height whatever the aspect ratio, after the full-size
			// image has been decoded.
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		} catch (Exception e) {
			LogCat.e("BitmapManager", "load failed: " + url + " " + e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
