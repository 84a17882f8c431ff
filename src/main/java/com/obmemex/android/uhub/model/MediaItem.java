/*
 * Plain data record whose public fields callers fill straight from media store queries.
 */
package com.obmemex.android.uhub.model;

/**
 * A file found through the media store: the Item fields plus its bucket (folder), its index in
 * the flat list and, for audio, the track tags.
 */
public class MediaItem extends Item {
	public long bucket_id;
	public String bucket_name;
	public int position;
	public String title;
	public String artist;
	public String album;
	public int album_id;
}
