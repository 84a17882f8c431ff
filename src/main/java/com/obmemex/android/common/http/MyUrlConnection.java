/*
 * One shared instance turns a URL string into a connection that is not yet connected; https URLs
 * come back typed as HttpsURLConnection, and every other scheme gets whatever URL.openConnection
 * returns.
 */
package com.obmemex.android.common.http;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * Opens the connections of the downloaders and uploaders, HTTP or HTTPS by the URL's scheme, with
 * the platform's certificate and host name checks.
 */
public class MyUrlConnection {
	private static final MyUrlConnection instance = new MyUrlConnection();

	public static MyUrlConnection getInstance() {
		return instance;
	}

	public URLConnection getConnection(String url) throws IOException {
		URL u = new URL(url);
		// The scheme check ignores case, so HTTPS and https are treated alike.
		if ("https".equalsIgnoreCase(u.getProtocol())) {
			return getHttpsURLConnection(u);
		}
		return u.openConnection();
	}

	public HttpsURLConnection getHttpsURLConnection(URL url) throws IOException {
		return (HttpsURLConnection) url.openConnection();
	}
}
