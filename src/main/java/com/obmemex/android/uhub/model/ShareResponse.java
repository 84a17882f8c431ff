/*
 * Reply carrying one ShareItem, which is null until assigned.
 */
package com.obmemex.android.uhub.model;

public class ShareResponse extends Response {
	public ShareItem shareitem;
}
