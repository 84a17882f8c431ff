package com.obmemex.android.uhub.util;

import android.os.Environment;

import java.io.File;

public class UploadUtils {
	private static UploadUtils instance = new UploadUtils();
	
	/**
	 * The single instance is reached through the enum constant, as
	 * UploadUtilsEnum.UPLOAD.getInstance().
	 */
	public enum UploadUtilsEnum {
		UPLOAD;
		public UploadUtils getInstance() {
			return instance;
		}
	}

	/**
	 * calculate the total number of part files
	 * @param filesize
	 * @return the number
	 */
	public int calculateTotalpart(long filesize) {
		// Parts are 24 KiB (24576 bytes), rounded up. 50000 bytes gives 3 parts, and 49152 bytes
		// gives 2. A size of zero or less still gives 1.
		int totalpart = 0;
		if (filesize <= 1024 * 24) {
			totalpart = 1;
		} else if ((filesize % (1024 * 24)) > 0) {
			totalpart = (int) (filesize / (1024 * 24) + 1);
		} else {
			totalpart = (int) (filesize / (1024 * 24));
		}
		return totalpart;
	}
	
	private File[] getFilesFromSDCard() {
	  //get the SD root path
	  File sdDir = Environment.getExternalStorageDirectory();
	  //get the all file in SD root path.
	  File[] files = sdDir.listFiles();
	  return files;
	}
	
}
