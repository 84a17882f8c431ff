/*
 * Serializable share-link record: password and its protect flag, redirect and short URLs, access
 * count, item id and success flag.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;

public class ShareItem implements Serializable {
	public String publicpassword;
	public boolean passwordprotect = false;
	public String redirecturl;
	public String tinyurl;
	public String accesscount;
	public String itemid;
    public String successFlag;
}
