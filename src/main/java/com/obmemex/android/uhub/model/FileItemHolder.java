/*
 * Extends the folder row holder with a file row's widgets, including the name, size, percentage
 * and email text views, and the Item they display.
 */
package com.obmemex.android.uhub.model;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class FileItemHolder extends FolderItemHolder{
	public Item item;
	public LinearLayout info_area;
	public LinearLayout all_file_item;
	public ImageView  all_file_image;
	public Button file_image_button;
	public TextView file_all_name;
	public TextView loacts;
	public TextView percent_for_all_file;
	
	public TextView percentage;
	public TextView dimensional_size;
	public TextView email;
	public TextView home;
}
