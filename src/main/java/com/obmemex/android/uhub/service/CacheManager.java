/*
 * Holds one process-wide string-keyed LRU cache, wrapped by Collections.synchronizedMap so single
 * calls are synchronized but iteration needs locking on the map.
 */
package com.obmemex.android.uhub.service;

import java.util.Collections;
import java.util.Map;

public class CacheManager {
	
	private static Map<String, Object> cacheMap = Collections.synchronizedMap(new CacheHashMap<String, Object>(50));
	
	/**
	 * The private constructor allows only static access.
	 */
	private CacheManager(){}
	
	public static Map<String, Object> getCacheMap(){
		return cacheMap;
	}
}
