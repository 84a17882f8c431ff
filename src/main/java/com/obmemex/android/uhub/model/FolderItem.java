/*
 * An Item that also carries a total file size as a long.
 */
package com.obmemex.android.uhub.model;

public class FolderItem extends Item {
	public long totalsizeoffile;
}
