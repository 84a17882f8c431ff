/*
 * Session details of a reply: id, IP address, user, channel and dates.
 */
package com.obmemex.android.uhub.model;

public class Session {
    public String id;
    public String ipaddress;
    public String userid;
    public String channel;
    public String createdate;
    public String updatedate;
}
