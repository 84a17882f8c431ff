/*
 * Record of one space: owner, channel, name, status, MAC address, and create, update and
 * last-online dates as strings.
 */
package com.obmemex.android.uhub.model;

public class SpaceItem {
	public String id;
	public String userid;
	public String channel;
	public String name;
	public String status;
	public String presentstatus;
	public String macaddress;
	public String createdate;
	public String updatedate;
	public String lastonlinedate;
}
