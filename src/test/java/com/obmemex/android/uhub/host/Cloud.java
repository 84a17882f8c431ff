package com.obmemex.android.uhub.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import localcloud.LocalCloudServer;

/** Host: the local cloud server, started afresh (empty storage) for each test that asks for it. */
public final class Cloud {

	private static LocalCloudServer server;

	private Cloud() {
	}

	public static LocalCloudServer start() {
		stop();
		DeviceHttp.install();
		try {
			server = LocalCloudServer.start(Files.createTempDirectory("cloud"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return server;
	}

	public static void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
