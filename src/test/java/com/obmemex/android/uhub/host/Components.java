/*
 * Supplies platform pieces that no launcher or system service would otherwise give a test: a page
 * intent wrapped for its container activity, a phone identity, extension-to-MIME mappings and a
 * single run of a timer task. Each method works on Host.app() or on objects the test passes in,
 * and the class keeps no state of its own.
 */
package com.obmemex.android.uhub.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.MimeTypeMap;

import java.lang.reflect.Constructor;
import java.util.TimerTask;

import com.obmemex.android.uhub.SubActivityGroup;

/**
 * Host: what a device gives the components nothing in the app starts. A list page runs inside
 * its page container (SubActivityGroup, which takes the page's class and intent as extras), as
 * a tab host would run it; the phone has a device id and knows the common MIME types.
 */
public final class Components {

	private Components() {
	}

	/** The intent that starts a page container running the page that pageIntent names. */
	public static Intent inPageContainer(Intent pageIntent) {
		try {
			// pageIntent must name an explicit component. Its class is loaded by name and put in
			// as the CLASS extra, and the page intent itself goes in as INTENT.
			return new Intent(Host.app(), SubActivityGroup.class)
					.putExtra(SubActivityGroup.CLASS, Class.forName(pageIntent.getComponent().getClassName()))
					.putExtra(SubActivityGroup.INTENT, pageIntent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** A phone with this device id (IMEI), readable by the app. */
	public static void deviceId(String imei) {
		// The permission is granted before the id is set, so a read of the device id is not
		// refused.
		shadowOf(Host.app()).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
	}

	/** The MIME types a device maps file extensions to. */
	public static void mimeTypes() {
		String[][] types = {{"txt", "text/plain"}, {"pdf", "application/pdf"}, {"jpg", "image/jpeg"}, {"mp3", "audio/mpeg"}};
		for (String[] t : types) {
			shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(t[0], t[1]);
		}
	}

	/**
	 * A minute of the device's clock for a java.util.Timer that the host cannot advance: runs the
	 * owner's TimerTask (its inner class named task) once, as the timer would when it fires.
	 */
	public static void timerFires(Object owner, String task) {
		try {
			// Takes the first declared constructor of the owner's inner class and passes owner as
			// its enclosing instance. run() then executes on the calling thread, not on a timer
			// thread.
			Constructor<?> c = Class.forName(owner.getClass().getName() + "$" + task).getDeclaredConstructors()[0];
			c.setAccessible(true);
			((TimerTask) c.newInstance(owner)).run();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
