/*
 * An Item with video duration, dimensions, title, codecs and bitrates.
 */
package com.obmemex.android.uhub.model;

public class MovieItem extends Item {
	public String duration;
	public int width;
	public int height;
	/**
	 * This field and status hide Item's fields of the same names; access through an Item reference
	 * reads Item's copies.
	 */
	public String thumbnailencodedurl;
	public String title;
	public String status;
	public String vcodec;
	public String abitrate;
	public String acodec;
	public String vbitrate;
}
