package com.obmemex.android.uhub.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;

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

	/** Each test starts the app's process afresh: no error dialog counted as showing. */
	private static void freshProcess() {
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
			server.stop();
			server = null;
		}
	}
}
