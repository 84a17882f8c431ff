package com.obmemex.android.uhub.util;

import android.os.Build;

import com.obmemex.android.uhub.Constants;

/**
 * Support for checking devices' information. 
 * 
 */
public class DeviceChecker {

	/**
	 * Check if a device is an Eye set-top-box based on its model.
	 */
	public static boolean isEye(String modelString) {
		boolean isEyeDevice = false;

		for (int i = 0; i < Constants.PCCW_EYE_MODELS.length; i++) {
			if (modelString.equalsIgnoreCase(Constants.PCCW_EYE_MODELS[i])) {
				isEyeDevice = true;
				break;
			}
		}

		return isEyeDevice;
	}
	
	/**
	 * Check if a device is a Q10 set-top-box
	 */
	public static boolean isQ10() {
		// Compares Build.MODEL ignoring case.
		return Build.MODEL.equalsIgnoreCase("q10");
	}
}
