/*
 * Serializable bean-style record of one shared folder: its path, a total and the list of users it
 * is shared with, each read and written through a getter and setter.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;
import java.util.ArrayList;

public class FolderShareItem implements Serializable {
	private static final long serialVersionUID = 1L;
	private int total;
	private String folderpath;
	/**
	 * Starts null, so getUsers returns null until setUsers is called.
	 */
	private ArrayList<FolderShareUser> users;

	public ArrayList<FolderShareUser> getUsers() {
		return users;
	}

	public void setUsers(ArrayList<FolderShareUser> users) {
		this.users = users;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public String getFolderpath() {
		return folderpath;
	}

	public void setFolderpath(String folderpath) {
		this.folderpath = folderpath;
	}

}
