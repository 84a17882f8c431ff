/*
 * Base holder for the widget references the row holders share: row layout, folder icon, name,
 * share icon and access-level icon.
 */
package com.obmemex.android.uhub.model;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FolderItemHolder {
	public LinearLayout folder_item;
	public ImageView image_folder;
	public TextView folder_name;
	public ImageView file_share_image;
	public ImageView folder_accesslevel;
}
