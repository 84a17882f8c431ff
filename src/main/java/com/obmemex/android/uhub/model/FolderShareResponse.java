/*
 * Reply wrapping a list of shared-folder records; the list is null until setItems is called.
 */
package com.obmemex.android.uhub.model;

import java.util.ArrayList;

public class FolderShareResponse extends Response {
	private ArrayList<FolderShareItem> items;

	public ArrayList<FolderShareItem> getItems() {
		return items;
	}

	public void setItems(ArrayList<FolderShareItem> items) {
		this.items = items;
	}

}
