/*
 * Carries the outcome block of a server reply (a numeric result code, action name, status and
 * message) plus named codes that callers compare the result code with.
 */
package com.obmemex.android.uhub.model;

public class ActionResult {
    public static final int RESULT_CODE_SUCCESS = 0;
    public static final int RESULT_CODE_RELOAD = -3;
    public static final int RESULT_CODE_CANCEL = -2;
    public static final int UNDEFINED_ERROR_ENCOUNTERED = -1;
    public static final int RESULT_CODE_NOT_ACTIVATED = 50002;
    public static final int RESULT_CODE_SESSION_NOT_FOUND = 50021;
    public static final int RESULT_CODE_NOT_REGISTERED = 50004;
    public static final int ITEM_PARENTPATH_NOTFOUND = 50201;
    public static final int ITEM_CREATE_DUPLICATE_LOGICAL_PATH_ERROR = 50204;
    public static final int ITEM_ID_NOT_FOUND = 50205;
    public static final int ITEM_LOCKED_ERROR = 50215;
    public static final int ITEM_NAME_FOUND_INVALID_CHARACTER = 50222;
    public static final int SHARE_ITEM_NOT_FOUND = 50402;
    public static final int USER_NICKNAME_TOO_LONG = 50701;
    /**
     * Starts at -100, which matches none of the named codes, so a result that was never filled in
     * reports isSuccess() as false.
     */
    public int resultcode = -100;
    public String action;
    public String status;
    public String message;

    public boolean isSuccess() {
        return resultcode == RESULT_CODE_SUCCESS;
    }

}
