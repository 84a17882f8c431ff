/*
 * Adds a genre row layout, its name view and the JukeboxItem shown to the folder row holder.
 */
package com.obmemex.android.uhub.model;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class GenreItemHolder extends FolderItemHolder{
	public JukeboxItem item;
	public TextView genre_name;
	public LinearLayout genre;
}
