/*
 * Serializable record of one member of a shared folder. It is filled through its setters and read
 * through the few getters. Every value, the dates included, is kept as the string it was given;
 * nothing is parsed or checked. The Serializable interface lets the whole record be passed as one
 * object.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;

/**
 * One member of a group-shared folder. path is the folder of the share the member belongs to.
 */
public class FolderShareUser implements Serializable {
	/**
	 * Public and without accessors, so callers assign the share's folder directly.
	 */
	public String path;
	private String id;
	private String state;
	private String permission;
	private String itemid;
	private String shareeemail;
	private String userid;
	private String ownerid;
	private String createdate;
	private String updatedate;
	private String firstaccessdate;
	private String lastaccessdate;
	private String nickname;
	private String sharee;
	private String photopathencodeurl;

	public void setId(String id) {
		this.id = id;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public void setItemid(String itemid) {
		this.itemid = itemid;
	}

	public String getShareeemail() {
		return shareeemail;
	}

	public void setShareeemail(String shareeemail) {
		this.shareeemail = shareeemail;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public void setOwnerid(String ownerid) {
		this.ownerid = ownerid;
	}

	public void setCreatedate(String createdate) {
		this.createdate = createdate;
	}

	public void setUpdatedate(String updatedate) {
		this.updatedate = updatedate;
	}

	public void setFirstaccessdate(String firstaccessdate) {
		this.firstaccessdate = firstaccessdate;
	}

	public String getLastaccessdate() {
		return lastaccessdate;
	}

	public void setLastaccessdate(String lastaccessdate) {
		this.lastaccessdate = lastaccessdate;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setSharee(String sharee) {
		this.sharee = sharee;
	}

	public String getPhotopathencodeurl() {
		return photopathencodeurl;
	}

	public void setPhotopathencodeurl(String photopathencodeurl) {
		this.photopathencodeurl = photopathencodeurl;
	}
}
