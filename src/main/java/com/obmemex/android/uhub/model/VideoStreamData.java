/*
 * Stream data for one format: URLs, path, codecs, bitrates, size and status. The only constructor
 * takes formatid, so it is set at creation.
 */
package com.obmemex.android.uhub.model;

public class VideoStreamData {
	public VideoStreamData(String formatid){
		this.formatid=formatid;
	}
	public String formatid;
	public String videostreamencodedurl;
	public String videostream;
	public String path;
	public String vcodec;
	public String acodec;
	public int abitrate;
	public int vbitrate;
	public int width;
	public int height;
	public String status;
}
