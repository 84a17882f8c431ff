package com.obmemex.android.uhub.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import com.obmemex.android.uhub.AllUploadsActivity;
import com.obmemex.android.uhub.util.AsyncServerTask;

import localcloud.LocalCloudServer;

/** Host: the local cloud server, started afresh (empty storage) for each test that asks for it. */
public final class Cloud {

	private static LocalCloudServer server;
	private static Path dir;

	private Cloud() {
	}

	public static LocalCloudServer start() {
		stop();
		DeviceHttp.install();
		freshProcess();
		try {
			dir = Files.createTempDirectory("cloud");
			server = LocalCloudServer.start(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return server;
	}

	/** Takes the server off the network: connections fail until up(). */
	public static void down() {
		stop();
	}

	/** Brings the server back on the stored files; sessions, shares and links start afresh. */
	public static LocalCloudServer up() {
		try {
			server = LocalCloudServer.start(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return server;
	}

	/**
	 * The app's background tasks of a test end in that test: they finish (up to 5 s) and their
	 * results reach the main looper before the next test sets up its own.
	 */
	private static void quiesce() {
		long end = System.currentTimeMillis() + 5000;
		while (busy() && System.currentTimeMillis() < end) {
			Host.settle(50);
		}
		Host.frame();
	}

	/** Whether a thread of the app's task executors is running a task (an idle one waits in getTask). */
	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getKey().getName().equals("AsyncTask")) {
				boolean idle = false;
				for (StackTraceElement frame : t.getValue()) {
					idle |= frame.getMethodName().equals("getTask");
				}
				if (!idle) {
					return true;
				}
			}
		}
		return false;
	}

	/** Each test starts the app's process afresh: no error dialog counted as showing, no upload listed. */
	private static void freshProcess() {
		AllUploadsActivity.AllUploadsList.clear();
		try {
			Field shown = AsyncServerTask.class.getDeclaredField("currentDialogNum");
			shown.setAccessible(true);
			shown.setInt(null, 0);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	public static void stop() {
		if (server != null) {
			quiesce();
			server.stop();
			server = null;
		}
	}
}
