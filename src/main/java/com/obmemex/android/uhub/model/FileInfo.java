/*
 * Serializable transfer record for one file: source and destination paths, bytes done against the
 * total, pause and load flags, an id, a name and an untyped item.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;

public class FileInfo implements Serializable {

	public long currentSize;
	public String srcpath;
	public String destpath;
	/**
	 * Serializing a FileInfo also serializes this object, so it must itself be Serializable.
	 */
	public Object item;
	public int isPause;
	public int loadStatus;
	public long totalSize;
	public long id;
	public String name;
	public FileInfo(long currentSize, String srcpath, String destpath,
			Object item, int isPause, int loadStatus, long totalSize, long id,
			String name) {
		super();
		this.currentSize = currentSize;
		this.srcpath = srcpath;
		this.destpath = destpath;
		this.item = item;
		this.isPause = isPause;
		this.loadStatus = loadStatus;
		this.totalSize = totalSize;
		this.id = id;
		this.name = name;
	}
	public FileInfo(){
		
	}
	
}
