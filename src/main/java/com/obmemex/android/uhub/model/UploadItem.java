/*
 * An Item carrying upload, alias and local file paths together with an item id.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;

public class UploadItem extends Item implements Serializable  {

	/**
	 * This is the only constructor. Inherited Item fields keep their defaults, and itemId is
	 * separate from the inherited id.
	 */
	public UploadItem(String uploadPath, String aliasPath, String itemId,String filePath) {

		this.uploadPath = uploadPath;
		this.aliasPath = aliasPath;
		this.itemId = itemId;
		this.filePath = filePath;
	}

	public String uploadPath;
	public String aliasPath;
	public String itemId;
	public String filePath;

}
