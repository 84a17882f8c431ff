/*
 * Version record with its own ActionResult, outside the Response hierarchy. It holds the version
 * string, URLs, effective and force-upgrade values and a suspend interval, all as strings.
 */
package com.obmemex.android.uhub.model;

public class Version {
    public ActionResult actionresult = new ActionResult();
    public String version;
    public String eurl;
    public String effective;
    public String forceupgrade;
    public String url;
	public String suspendinterval;

	@Override
	public String toString() {
		return "Version [effective=" + effective
				+ ", eurl=" + eurl
				+ ", forceupgrade=" + forceupgrade
				+ ", url=" + url
				+ ", version=" + version
				+ "]" 
				+ ", suspendinterval=" + suspendinterval 
				+ "]";
		
	}

}
