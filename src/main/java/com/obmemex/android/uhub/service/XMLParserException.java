/*
 * Unchecked exception for XML parsing failures, offering the four usual RuntimeException
 * constructors.
 */
package com.obmemex.android.uhub.service;

public class XMLParserException extends RuntimeException {

	public XMLParserException() {
		super();
	}

	public XMLParserException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public XMLParserException(String detailMessage) {
		super(detailMessage);
	}

	public XMLParserException(Throwable throwable) {
		super(throwable);
	}

}
