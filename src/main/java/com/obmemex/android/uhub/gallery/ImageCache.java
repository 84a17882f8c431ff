/*
 * The memory side is an LruCache sized in kilobytes. The disk side only maps keys to file names
 * and trims the directory, and this class never writes the files itself. close empties memory and
 * then trims the disk.
 */
package com.obmemex.android.uhub.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Bitmap cache of an ImageFetcher: decoded bitmaps in memory, downloaded image files in a
 * directory under the app's cache dir.
 */
public class ImageCache {

	private static final long DISK_CACHE_SIZE = 10 * 1024 * 1024;

	private final LruCache<String, Bitmap> mMemoryCache;

	private final File mDiskCacheDir;

	public ImageCache(ImageCacheParams params) {
		// Sizes are counted in kilobytes.
		mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Example: a 100x100 bitmap at 4 bytes per pixel has 400-byte rows, so 40000 bytes
				// give 39 + 1 = 40 KB; the + 1 makes even tiny bitmaps count.
				return bitmap.getRowBytes() * bitmap.getHeight() / 1024 + 1;
			}
		};
		mDiskCacheDir = new File(params.context.getCacheDir(), params.diskCacheDirName);
		mDiskCacheDir.mkdirs();
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	public void addBitmapToMemCache(String key, Bitmap bitmap) {
		mMemoryCache.put(key, bitmap);
	}

	/**
	 * The file that holds the downloaded image for key; it exists only once the image was saved.
	 */
	public File getDiskCacheFile(String key) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes());
			// The MD5 digest written as a positive number in hex, so names have at most 32
			// characters and lose any leading zeros.
			return new File(mDiskCacheDir, new BigInteger(1, digest).toString(16));
		} catch (NoSuchAlgorithmException e) {
			return new File(mDiskCacheDir, String.valueOf(key.hashCode()));
		}
	}

	public void clearMemoryCache() {
		mMemoryCache.evictAll();
	}

	/**
	 * Trims the disk cache to DISK_CACHE_SIZE, deleting the least recently written files first.
	 */
	public void flush() {
		File[] files = mDiskCacheDir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			public int compare(File lhs, File rhs) {
				// Newest first, so the files kept are the most recently written.
				return Long.valueOf(rhs.lastModified()).compareTo(lhs.lastModified());
			}
		});
		long total = 0;
		for (File file : files) {
			total += file.length();
			// Once the running total passes 10 MB, every older file is deleted too. E.g. with 4, 4
			// and 3 MB files, newest first, the first two are kept and the third is deleted.
			if (total > DISK_CACHE_SIZE) {
				file.delete();
			}
		}
	}

	public void close() {
		clearMemoryCache();
		flush();
	}

	public static class ImageCacheParams {
		private final Context context;
		private final String diskCacheDirName;
		/**
		 * 5120 KB, i.e. 5 MB, unless setMemCacheSizePercent replaces it.
		 */
		private int memCacheSize = 5 * 1024;

		public ImageCacheParams(Context context, String diskCacheDirName) {
			this.context = context;
			this.diskCacheDirName = diskCacheDirName;
		}

		/**
		 * Sets the memory cache to a share of the app's maximum heap, e.g. 0.25f for a quarter.
		 */
		public void setMemCacheSizePercent(float percent) {
			// Example: 0.25f with a 64 MB heap gives 67108864 * 0.25 / 1024 = 16384 KB.
			memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
		}
	}
}
