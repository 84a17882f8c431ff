/*
 * Extends the folder row holder with the artist row, thumbnail and name widgets, plus the
 * JukeboxItem shown.
 */
package com.obmemex.android.uhub.model;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class ArtistItemHolder extends FolderItemHolder{
	public JukeboxItem item;
	public LinearLayout jubox_artist;
	public ImageView jubox_artist_thumbnail;
	public TextView jubox_artist_name;
}
