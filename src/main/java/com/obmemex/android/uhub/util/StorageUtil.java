/*
 * Lists storage roots: the primary external storage directory first, then mounts taken from the
 * SECONDARY_STORAGE environment variable.
 */
package com.obmemex.android.uhub.util;

import android.os.Environment;

import java.io.File;
import java.util.ArrayList;

public class StorageUtil {

	/**
	 * Mount roots of the external storages: the primary one first, then the readable ones listed
	 * in SECONDARY_STORAGE.
	 */
	public static ArrayList<String> getExternalMounts() {
		ArrayList<String> mounts = new ArrayList<String>();
		mounts.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary != null) {
			// Entries are split on the path separator. Empty, duplicate and unreadable entries are
			// skipped, so the primary root is never listed twice.
			for (String mount : secondary.split(File.pathSeparator)) {
				if (mount.length() > 0 && !mounts.contains(mount) && new File(mount).canRead()) {
					mounts.add(mount);
				}
			}
		}
		return mounts;
	}
}
