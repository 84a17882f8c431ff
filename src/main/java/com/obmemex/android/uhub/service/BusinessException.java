/*
 * Checked exception that pairs its message with a numeric result code, which callers can read or
 * replace; subclasses such as AccountNotActivatedException pass both through.
 */
package com.obmemex.android.uhub.service;

public class BusinessException extends Exception {

    public static int RESULT_CODE_UPLOAD_FILE_IO_EXCEPTION = -100;

    private int resultcode;

    public BusinessException(int resultcode, String message) {
        super(message);
        this.resultcode = resultcode;

    }

    public int getResultcode() {
        return resultcode;
    }

    public void setResultcode(int resultcode) {
        this.resultcode = resultcode;
    }
}
