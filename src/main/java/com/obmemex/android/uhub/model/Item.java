/*
 * Base record for a stored entry. It holds paths, parent, type, size, dates, owner, access level
 * and share flags, and media-specific subclasses add their own fields.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;

public class Item implements Serializable,Cloneable {
	public String id;
	public String logicalpath;
	public String physicalpath;
	public String orgpath;
	public String parentid;
	public String name;
	public String structuraltype;
	public String mediatype;
	public long filesize;
	public String createdate;
	public String updatedate;
	public String orgcreatedate;
	public String orgupdatedate;
	public String spaceid;
	public int hierarchylevel;
	public String status;
	public String email;
	public String thumbnailencodedurl;
	public String accesslevel = "RWD";
	public String audiostreamencodedurl;
	public String userid;
	public String usernickname;
	public String thumbnail;
	public boolean availability;
	/**
	 * Transient, so it is not serialized and reads back as false after deserialization.
	 */
	public transient boolean isFolder;
	public boolean sharestate = false;
	public boolean groupsharestate = false;



	@Override
	public Item clone() throws CloneNotSupportedException {
		// Object.clone copies each field's value, so the copy shares the original's String
		// references and is a shallow copy.
		Item cloned=(Item) super.clone();  
		return cloned; 
	}
}
