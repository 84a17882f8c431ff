/*
 * Extends the folder row holder with a movie row's widgets, including thumbnails, duration, name,
 * email and a button, plus the MovieItem shown.
 */
package com.obmemex.android.uhub.model;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class MoveItemHolder extends FolderItemHolder {
	public LinearLayout icon_image;
	public LinearLayout move_item;
	public LinearLayout info_area;
	public ImageView thumbnails;
	public ImageView thumbnail;
	public TextView duration;
	public TextView move_name;
	public TextView email;
	public MovieItem item;
	public ImageView thumbnail_mark;
	public ImageView file_receive_ico;
	public Button move_image_button;
}
