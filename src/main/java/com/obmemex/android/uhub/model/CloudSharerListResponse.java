/*
 * Reply listing share grants with a total; items starts as an empty list.
 */
package com.obmemex.android.uhub.model;

import java.util.ArrayList;
import java.util.List;

public class CloudSharerListResponse extends Response
{
	public List<CloudSharerItem> items = new ArrayList<CloudSharerItem>();
	public int total;
}
