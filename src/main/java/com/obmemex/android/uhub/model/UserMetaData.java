/*
 * Serializable per-user counts of files, folders, audio, video, documents and images, together
 * with the user id.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;

public class UserMetaData implements Serializable {

	private static final long serialVersionUID = -906859675215370213L;
	public String userid;
	public int nooffile;
	public int nooffolder;
	public int noofaudio;
	public int noofvideo;
	public int noofdocument;
	public int noofimage;
}
