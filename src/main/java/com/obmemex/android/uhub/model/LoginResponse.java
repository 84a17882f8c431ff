package com.obmemex.android.uhub.model;

public class LoginResponse extends Response {
	/**
	 * Pre-built, so user is not null until overwritten.
	 */
	public User user = new User();
}
