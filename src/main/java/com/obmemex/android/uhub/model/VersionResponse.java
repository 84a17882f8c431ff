/*
 * Reply carrying a Version, which is null until assigned.
 */
package com.obmemex.android.uhub.model;

public class VersionResponse extends Response {
	public Version version;
}
