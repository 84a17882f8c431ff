/*
 * An Item with a count and a shooting date string.
 */
package com.obmemex.android.uhub.model;

public class PhotoItem extends Item {
	public int count;
	public String shootingdate;
}
