/*
 * Paged reply of spaces; items starts as an empty list sized for 20.
 */
package com.obmemex.android.uhub.model;

import java.util.ArrayList;
import java.util.List;

public class SpaceListResponse extends Response{
	public List<SpaceItem> items=new ArrayList<SpaceItem>(20);
	public int total;
	public int count;
	public int start;
	public String orderby;
	public String orderdir;
}
