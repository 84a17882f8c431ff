/*
 * Formats a seconds string as clock time and scales a size by the display density, rounding to
 * whole pixels.
 */
package com.obmemex.android.uhub.util;

import android.content.Context;

public class ConverterUtil {

	/**
	 * Given 782 , and type is movie format is 00:13:02 Given 714 , and type is
	 * music, format is 11:54
	 */
	public static String humanTime(String time, ConvertType type) {
		// Unparseable or null input leaves this default, so "abc" returns "00:00".
		String newTime = "00:00";
		try {
			double doubleSecond = Double.parseDouble(time);
			long second = Math.round(doubleSecond);
			long hh = second / 3600;
			long mm = (second % 3600) / 60;
			long ss = second % 60;

			if (type == ConvertType.MOVIE) {
				newTime = String.format("%02d:%02d:%02d", hh, mm, ss);
			} else {
				// MUSIC drops the hours, so 3700 seconds shows as 01:40.
				newTime = String.format("%02d:%02d", mm, ss);
			}

		} catch (Exception e) {

		}

		return newTime;
	}

	public static int getDensitySize(Context context,int originsize) {
		// Adding 0.5 before truncating rounds to nearest: 3 at density 1.5 gives 5.0, which is 5.
		int gallaryWidth = (int) new Float(originsize*
				context.getResources().getDisplayMetrics().density
				+ 0.5).intValue();
		return gallaryWidth;
	}

}
