/*
 * Adds album widgets and the JukeboxItem they display to the folder row holder.
 */
package com.obmemex.android.uhub.model;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class AlbumItemHolder extends FolderItemHolder{
	public JukeboxItem item;
	public LinearLayout jubox;
	public ImageView jubox_album_mag;
	public TextView jubox_name;
	public TextView jubox_duration;
}
