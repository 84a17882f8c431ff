/*
 * Extends the folder row holder with a track row's widgets, including name, duration, now-playing
 * and download icons, a button and email, plus the JukeboxItem shown.
 */
package com.obmemex.android.uhub.model;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class TracksItemHolder extends FolderItemHolder{
	public JukeboxItem item;
	public LinearLayout info_area;
	public ImageView jubox_all_tracks_mag;
	public LinearLayout jubox_all_tracks;
	public TextView jubox_all_name;
	public TextView jubox_all_duration;
	public ImageView file_receive_ico;
	public ImageView nowplaying_button;
	public ImageView download_misic_market;
	public Button image_button;
	
	public TextView email;
}
