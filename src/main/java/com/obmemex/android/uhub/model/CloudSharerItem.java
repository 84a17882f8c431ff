/*
 * Serializable record of one share grant and the user it names, held as plain strings.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;

public class CloudSharerItem implements Serializable {

	public String shareid; 
	public String shareresource;
	public String userid; 
	public String nickname;
	public String email; 
	public String photourl; 
}
