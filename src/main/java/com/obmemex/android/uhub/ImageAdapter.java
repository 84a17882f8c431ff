/*
 * Adapter for a fixed grid of image tiles. Each position maps to one drawable in intImage, and
 * both the item and its id are simply the position.
 */
package com.obmemex.android.uhub;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

public class ImageAdapter extends BaseAdapter {

	/**
	 * getCount follows this array's length. Same order as SpaceHandleActivity's grid: theater,
	 * jukebox, gallery, all files.
	 */
	private Integer[] intImage = {R.drawable.my_videos, R.drawable.my_musics, R.drawable.my_photos, R.drawable.all_files};

	private Context con;

	public ImageAdapter(Context c) {

		this.con = c;

	}

	public int getCount() {

		return intImage.length;

	}

	public Object getItem(int position) {

		return position;

	}

	public long getItemId(int position) {

		return position;

	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ImageView img;

		if (convertView == null) {

			img = new ImageView(this.con);

			// New tiles get a fixed 226×53 pixel size and are stretched to fill it with FIT_XY.
			// Recycled tiles keep these settings and only have their image swapped.
			img.setLayoutParams(new AbsListView.LayoutParams(226, 53));

			img.setScaleType(ImageView.ScaleType.FIT_XY);

		} else {

			img = (ImageView) convertView;

		}

		img.setImageResource(intImage[position]);

		return img;

	}

}
