/*
 * Paged reply of items, kept both as an ordered list and as a string-keyed map. Each starts empty
 * and pre-sized for 20 entries.
 */
package com.obmemex.android.uhub.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ItemListResponse extends Response {
    public List<Item> items = new ArrayList<Item>(20);
    public Map<String, Item> itemsMap = new HashMap<String, Item>(20);
    public int total;

	public int count;
	public int start;
	public String orderby;
	public String orderdir;
}
