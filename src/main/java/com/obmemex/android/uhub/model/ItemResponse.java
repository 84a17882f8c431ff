/*
 * Reply carrying one Item, created up front so it starts non-null.
 */
package com.obmemex.android.uhub.model;

public class ItemResponse extends Response {
	public Item item=new Item();
}
