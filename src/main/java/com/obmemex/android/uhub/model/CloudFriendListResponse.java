/*
 * Reply holding a page of friend entries with its total, count, start offset and sort order. Items
 * starts as an empty list.
 */
package com.obmemex.android.uhub.model;

import java.util.ArrayList;
import java.util.List;

public class CloudFriendListResponse extends Response{
	public List<CloudFriendItem> items=new ArrayList<CloudFriendItem>();
	public int total;
	public int count;
	public int start;
	public String orderby;
	public String orderdir;
}
