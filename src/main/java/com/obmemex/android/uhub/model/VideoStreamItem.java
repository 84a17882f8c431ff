/*
 * An Item with one video stream's path, codecs, dimensions and status.
 */
package com.obmemex.android.uhub.model;

public class VideoStreamItem extends Item {
	public String videostream;
	public String path;
	public String vcodec;
	public String acodec;
	public int width;
	public int height;
	public String status;
}
