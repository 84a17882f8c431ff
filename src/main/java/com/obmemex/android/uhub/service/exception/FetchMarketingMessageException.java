/*
 * Thrown when marketing messages cannot be fetched; carries the result code and message upward.
 */
package com.obmemex.android.uhub.service.exception;

import com.obmemex.android.uhub.service.BusinessException;

public class FetchMarketingMessageException extends BusinessException{

	public FetchMarketingMessageException(int resultcode, String message) {
		super(resultcode, message);
	}

}
