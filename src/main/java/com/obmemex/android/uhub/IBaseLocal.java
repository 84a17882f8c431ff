/*
 * Contract for a local media list: receive data with a sort order and free space, update one or
 * many items, and report selection.
 */
package com.obmemex.android.uhub;

import com.obmemex.android.uhub.model.MediaItem;

import java.util.ArrayList;

public interface IBaseLocal {
	void setData(ArrayList data, String sortOrder);
	void setAvailableSize(long size);
	void refreshData(MediaItem data, boolean isRefresh);
	ArrayList<MediaItem> getSelectedItems();
	boolean checkIfSelectedAll();
	void refreshDatas(ArrayList<MediaItem> data, boolean isSelect);
}
