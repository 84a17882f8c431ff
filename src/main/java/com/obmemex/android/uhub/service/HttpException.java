/*
 * Unchecked exception that carries an HTTP status code in a public field alongside the usual
 * message and cause; its constructors mirror those of RuntimeException, and toString appends the
 * code after a colon.
 */
package com.obmemex.android.uhub.service;

public class HttpException extends RuntimeException {
	public int httpStatusCode;

	public HttpException(int httpStatusCode, String detailMessage,
			Throwable throwable) {
		super(detailMessage, throwable);
		this.httpStatusCode = httpStatusCode;
	}

	public HttpException(int httpStatusCode, String detailMessage) {
		super(detailMessage);
		this.httpStatusCode = httpStatusCode;
	}

	public HttpException(int httpStatusCode, Throwable throwable) {
		super(throwable);
		this.httpStatusCode = httpStatusCode;
	}

	/**
	 * With no message or cause, toString gives just the class name followed by ": " and the code.
	 */
	public HttpException(int httpStatusCode) {
		this.httpStatusCode = httpStatusCode;
	}

	@Override
	public String toString() {
		// Message "timeout" with code 504 gives "com.obmemex.android.uhub.service.HttpException:
		// timeout: 504".
		return super.toString() + ": " + httpStatusCode;
	}
}
