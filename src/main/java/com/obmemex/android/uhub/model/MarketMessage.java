/*
 * Serializable record of one promotional message: id, start and end dates, category and three
 * URLs. toString lists all seven fields.
 */
package com.obmemex.android.uhub.model;

import java.io.Serializable;

public class MarketMessage implements Serializable {
	/**
	 * A fixed serialVersionUID keeps stored instances readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = -7102915648263757692L;

	public String id = null;
	public String startdate;
	public String enddate;
	public String category;
	public String url;
	public String eurl;
	public String closeurl;

	@Override
	public String toString() {
		return "Message [id=" + id + ", startdate=" + startdate + ", enddate="
				+ enddate + ", category=" + category + ", url=" + url
				+ ", eurl=" + eurl + ", closeurl=" + closeurl + "]";
	}
}
