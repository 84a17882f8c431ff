/*
 * Reply from the notification server, whose result code is a string rather than ActionResult's
 * number. The constants name the values it is compared with.
 */
package com.obmemex.android.uhub.model;

public class NotificationServerResponse extends Response {

	public static final String Success = "1";

	public static final String ERROR_FAILED = "0x0";
	public static final String ERROR_USER_UPDATE_FAILED = "0x1";
	public static final String ERROR_USER_INSERT_FAILED = "0x2";
	public static final String ERROR_USER_QUERY_FAILED = "0x3";
	public static final String ERROR_NOT_ENOUGH_PARAMETERS = "0x4";
	public static final String ERROR_CANNOT_OPEN_DATABASE = "0x5";
	public static final String ERROR_MSG_MUST_NOT_Null = "0x6";
	public static final String ERROR_UNKNOWN = "0x7";
	public static final String ERROR_NO_TOKEN = "0x8";
	public static final String ERROR_INVALID_DATE = "0x9";
	public static final String ERROR_AUTH_FAIL = "0x10";

	/**
	 * Starts at "0x0", the same value as ERROR_FAILED, so an unfilled reply reports failure.
	 */
	public String resultcode = "0x0";
	public String message = "";

	public boolean isSuccess() {
		// Compares with "1" ignoring case: "1" gives true, while "0x1" or the default "0x0" gives
		// false.
		return Success.equalsIgnoreCase(resultcode);
	}

}
