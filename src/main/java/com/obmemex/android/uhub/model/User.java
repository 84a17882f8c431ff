/*
 * Serializable user profile with names, storage usage, home path, email and photo URL, plus a
 * UserMetaData object created with it.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public class User implements Serializable {

	private static final long serialVersionUID = -6862200467739388831L;

	public String id;
	public String classid;
	public String firstname;
	public String lastname;
	public String nickname;
	public String storageusage;
	public String homepath;
	public String frequent;
	public String email;
	public String photourl;

	public UserMetaData metadata = new UserMetaData();

	public String getDisplayName() {
		// isNotBlank treats null, empty and whitespace-only strings as blank, so a nickname of "
		// " falls back to firstname, which may itself be null.
		if (StringUtils.isNotBlank(this.nickname)) {
			return this.nickname;
		}else{
			return this.firstname;
		}
	}

	@Override
	public String toString() {
		// photourl and metadata are left out of this text.
		return "User [classid=" + classid + ", firstname=" + firstname
				+ ", homepath=" + homepath + ", id=" + id + ", lastname="
				+ lastname + ", nickname=" + nickname + ", storageusage="
				+ storageusage + ", frequent=" + frequent + ", email=" + email
				+ "]";
	}

}
