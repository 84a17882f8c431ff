/*
 * Serializable user-class record: id, description, an LDAP attribute and a storage quota as a
 * double. toString lists all four.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;

public class Userclass implements Serializable {

	
	public String classid;
	public String description;
	public String ldapattribute;
	public double storagequota;

	@Override
	public String toString() {
		return "Userclass [classid=" + classid + ", description="
				+ description + ", ldapattribute=" + ldapattribute
				+ ", storagequota=" + storagequota + "]";
	}

}
