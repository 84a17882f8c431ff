// Stand-in for the GCM client helper GCMRegistrar (no push service here): the registration id is
// the one registered through it in this process, "" when there is none.
package com.google.android.gcm;

import android.content.Context;

import java.util.UUID;

public final class GCMRegistrar {
	private static String registrationId = "";

	public static void checkDevice(Context context) {
	}

	public static synchronized void register(Context context, String... senderIds) {
		// A random id at once; the library's id comes later from GCM.
		registrationId = UUID.randomUUID().toString();
	}

	public static synchronized void unregister(Context context) {
		registrationId = "";
	}

	public static synchronized String getRegistrationId(Context context) {
		return registrationId;
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
	}
}
