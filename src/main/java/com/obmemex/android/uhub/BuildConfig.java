package com.obmemex.android.uhub;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
