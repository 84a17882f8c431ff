/*
 * Unchecked, so callers need not declare it; it may carry the underlying cause.
 */
package com.obmemex.android.uhub.service;

/**
 * The server could not be reached or the connection failed.
 */
public class NetworkException extends RuntimeException {

	public NetworkException() {
	}

	public NetworkException(Throwable throwable) {
		super(throwable);
	}
}
