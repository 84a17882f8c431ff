/*
 * An Item extended with music metadata such as genre, track and disc numbers, bitrate, title,
 * album, artist and cover URL.
 */
package com.obmemex.android.uhub.model;

public class JukeboxItem extends Item {
	public int count;
	public String genre;
	public int trackno;
	public int discno;
	public String composer;
	public int bitrate;
	public int samplerate;
	public String title;
	public String duration;
	public String lyrics;
	public String frontcoverencodedurl;
	public String album;
	public String artist;
	public String albumartist;
	public String nooftrack;
	public String yearoFrelease;
	public String frontcover;
	public int noofdisc;
	/**
	 * False for a newly created item.
	 */
	public boolean isNowPlaying = false;
}
