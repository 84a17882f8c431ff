package com.obmemex.android.uhub.host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import localcloud.LocalCloudServer;

/** Host: the local cloud server, started afresh (empty storage) for each test that asks for it. */
public final class Cloud {

	private static LocalCloudServer server;
	private static Path dir;

	private Cloud() {
	}

	public static LocalCloudServer start() {
		stop();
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

	public static void stop() {
		if (server != null) {
			server.stop();
			server = null;
		}
	}
}
