/*
 * Groups one list row's photo image view with its nickname and email text views.
 */
package com.obmemex.android.uhub;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	ImageView friend_photo_imageView;
	TextView friend_nickname_tv;
	TextView friend_emai_tv;
}
