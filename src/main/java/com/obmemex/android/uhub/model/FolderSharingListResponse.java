/*
 * Paged reply of sharing entries with total, count, start and sort order. Items starts as an empty
 * list.
 */
package com.obmemex.android.uhub.model;

import java.util.ArrayList;
import java.util.List;

public class FolderSharingListResponse extends Response{
	public List<FolderSharingItem> items=new ArrayList<FolderSharingItem>();
	public int total;
	public int count;
	public int start;
	public String orderby;
	public String orderdir;
}
