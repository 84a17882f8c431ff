/*
 * An Item holding per-format stream data in a string-keyed map pre-sized for four entries.
 */
package com.obmemex.android.uhub.model;

import java.util.HashMap;
import java.util.Map;

public class VideoItem extends Item {
	public Map<String,VideoStreamData> streamDataMap=new HashMap<String,VideoStreamData>(4);
}
