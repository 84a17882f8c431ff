/*
 * Holds the app's C2D_MESSAGE permission name as a constant for code use.
 */
package com.obmemex.android.uhub;

/** Pseudo-declare a permission. */
public final class Manifest {

	public static final class permission {

		public static final String C2D_MESSAGE = "com.obmemex.android.uhub.permission.C2D_MESSAGE";
	}
}
