/*
 * Serializable record of one sharing entry: owner and sharee identities, the shared item id, a
 * permission, a state, and create, update and access dates, all kept as strings.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;

public class FolderSharingItem implements Serializable {

	public String id;
	public String state;
	public String ownerid;
	public String userid;
	public String sharee;
	public String photopathencodedurl;
	public String nickname;
	public String shareeemail;
	public String itemid;
	public String permission;
	public String createdate;
	public String updatedate;
	public String lastaccessdate;
	public String firstaccessdate;
}
