/*
 * Serializable record of one friend entry, held as plain public strings. It can be built field by
 * field or through the eight-argument constructor.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;

public class CloudFriendItem implements Serializable {
	public CloudFriendItem(String id, String uid, String frienduid,
			String nickname, String email, String photopathencodedurl,
			String permission, String sort_key) {
		this.id = id;
		this.uid = uid;
		this.frienduid = frienduid;
		this.nickname = nickname;
		this.email = email;
		this.photopathencodedurl = photopathencodedurl;
		this.permission = permission;
		this.sort_key = sort_key;
	}
	public CloudFriendItem() {
	}

	/**
	 * Only uid has a default, the empty string; every other field stays null until it is set.
	 */
	public String uid = "";
	public String frienduid;
	public String id;
	public String nickname;
	public String email;
	public String photopathencodedurl;
	public String permission;
	public String sort_key;
}
