/*
 * Business error for rejected login credentials, carrying the server result code and message.
 */
package com.obmemex.android.uhub.service;

public class UsernamePasswordNotCorrectException extends BusinessException {

	public UsernamePasswordNotCorrectException(int resultcode, String message) {
		super(resultcode, message);
	}

}
