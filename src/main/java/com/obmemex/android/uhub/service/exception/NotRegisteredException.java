/*
 * Thrown for a not-registered result; hands the result code and message to BusinessException.
 */
package com.obmemex.android.uhub.service.exception;

import com.obmemex.android.uhub.service.BusinessException;

public class NotRegisteredException extends BusinessException{
	
	public NotRegisteredException(int resultcode, String message){
		super(resultcode,message);
	}
}
