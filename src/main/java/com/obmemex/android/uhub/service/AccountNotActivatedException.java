/*
 * Subtype of BusinessException that passes its result code and message through unchanged.
 */
package com.obmemex.android.uhub.service;

public class AccountNotActivatedException extends BusinessException {

    public AccountNotActivatedException(int resultcode, String message) {
		super(resultcode, message);
	}

}
