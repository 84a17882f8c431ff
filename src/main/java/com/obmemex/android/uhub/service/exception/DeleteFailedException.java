/*
 * Thrown when a delete fails; keeps the result code and message in BusinessException.
 */
package com.obmemex.android.uhub.service.exception;

import com.obmemex.android.uhub.service.BusinessException;

public class DeleteFailedException extends BusinessException{
	
	public DeleteFailedException(int resultcode, String message) {
		super(resultcode,message);
	}

}
