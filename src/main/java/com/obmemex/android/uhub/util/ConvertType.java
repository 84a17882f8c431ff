/*
 * Chooses the layout humanTime uses: MOVIE shows hours, MUSIC omits them.
 */
package com.obmemex.android.uhub.util;

/**
 * Convert type.
 * 
 * 
 */
public enum ConvertType {

	MOVIE, MUSIC;
}
