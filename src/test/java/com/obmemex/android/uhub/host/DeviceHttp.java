/*
 * Wraps every http and https connection the JVM opens in a DeviceHttp, which forwards each call to
 * a JDK connection and changes only the request body stream. install() sets a URL stream handler
 * factory whose handler reopens each URL through the JDK's own handler and wraps the result. The
 * flag sent turns true once the reply is asked for, through getInputStream() or getResponseCode(),
 * or once the body stream is closed. From then on the body stream's flush() and close() do
 * nothing, so they no longer reach the JDK stream.
 */
package com.obmemex.android.uhub.host;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.Permission;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Host: the device's HttpURLConnection for http and https URLs. Reading the reply closes the request body
 * stream; on a device that stream then ignores flush() and close() (the platform's HTTP stack
 * does so for backwards compatibility), while the JDK's chunked stream throws "closed", which
 * turns an upload the server accepted into a failure when the app closes its stream after
 * reading the reply. Everything else is the JDK's own connection.
 */
public final class DeviceHttp extends HttpsURLConnection {

	/** Installs the device's http handler for the JVM (once; a handler already set stays). */
	public static void install() {
		try {
			// These URLs must be built before the factory is set, so that they keep the JDK's
			// handlers; openConnection uses them as contexts to reach those handlers.
			final URL http = new URL("http://localhost/"), https = new URL("https://localhost/");
			// Protocols that do not start with http get null, which leaves them to the JDK's
			// default handlers; http and https both get the wrapping handler.
			URL.setURLStreamHandlerFactory(protocol -> !protocol.startsWith("http") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					// A URL made in the context of a URL of the same protocol gets the JDK's own handler.
					URL jdk = new URL(u.getProtocol().equals("https") ? https : http, u.toExternalForm());
					// The JDK connection is cast to HttpURLConnection; for https it is also an
					// HttpsURLConnection, which tls() relies on.
					return new DeviceHttp(u, (HttpURLConnection) jdk.openConnection());
				}
			});
		} catch (Error | MalformedURLException alreadySet) {
			// installed earlier in this JVM
		}
	}

	/**
	 * The JDK connection that every call is forwarded to; it does the real I/O.
	 */
	private final HttpURLConnection c;
	/**
	 * Made on the first getOutputStream() and returned on later calls, so the sent checks apply to
	 * every writer.
	 */
	private OutputStream out;
	/**
	 * Shared by the body stream and the reply getters; once true it is never reset for this
	 * connection.
	 */
	private boolean sent;

	private DeviceHttp(URL u, HttpURLConnection c) {
		super(u);
		this.c = c;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		if (out == null) {
			out = new FilterOutputStream(c.getOutputStream()) {
				@Override
				public void write(byte[] b, int off, int len) throws IOException {
					// Writes the whole range in one call to the JDK stream, where
					// FilterOutputStream would write it one byte at a time.
					super.out.write(b, off, len);
				}

				@Override
				public void flush() throws IOException {
					// Once getResponseCode() or getInputStream() has run, a flush from the app is
					// dropped instead of reaching the JDK stream.
					if (!sent) {
						super.flush();
					}
				}

				@Override
				public void close() throws IOException {
					// The first close, if it comes before the reply, closes the JDK stream and
					// marks sent; a second close, or a close after the reply is read, does
					// nothing.
					if (!sent) {
						sent = true;
						super.out.close();
					}
				}
			};
		}
		return out;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// Set before forwarding, so flush and close on the body stream are skipped afterwards even
		// if this read throws.
		sent = true;
		return c.getInputStream();
	}

	@Override
	public void connect() throws IOException {
		c.connect();
	}

	@Override
	public void disconnect() {
		c.disconnect();
	}

	@Override
	public boolean usingProxy() {
		return c.usingProxy();
	}

	@Override
	public InputStream getErrorStream() {
		return c.getErrorStream();
	}

	@Override
	public int getResponseCode() throws IOException {
		// As with getInputStream(), asking for the status alone counts as the reply being read.
		sent = true;
		return c.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException {
		return c.getResponseMessage();
	}

	@Override
	public void setRequestMethod(String method) throws java.net.ProtocolException {
		c.setRequestMethod(method);
	}

	@Override
	public String getRequestMethod() {
		return c.getRequestMethod();
	}

	@Override
	public void setChunkedStreamingMode(int chunklen) {
		c.setChunkedStreamingMode(chunklen);
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		c.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setFixedLengthStreamingMode(long contentLength) {
		c.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		c.setInstanceFollowRedirects(followRedirects);
	}

	@Override
	public boolean getInstanceFollowRedirects() {
		return c.getInstanceFollowRedirects();
	}

	@Override
	public void setDoInput(boolean doinput) {
		c.setDoInput(doinput);
	}

	@Override
	public boolean getDoInput() {
		return c.getDoInput();
	}

	@Override
	public void setDoOutput(boolean dooutput) {
		c.setDoOutput(dooutput);
	}

	@Override
	public boolean getDoOutput() {
		return c.getDoOutput();
	}

	@Override
	public void setUseCaches(boolean usecaches) {
		c.setUseCaches(usecaches);
	}

	@Override
	public boolean getUseCaches() {
		return c.getUseCaches();
	}

	@Override
	public void setConnectTimeout(int timeout) {
		c.setConnectTimeout(timeout);
	}

	@Override
	public int getConnectTimeout() {
		return c.getConnectTimeout();
	}

	@Override
	public void setReadTimeout(int timeout) {
		c.setReadTimeout(timeout);
	}

	@Override
	public int getReadTimeout() {
		return c.getReadTimeout();
	}

	@Override
	public void setRequestProperty(String key, String value) {
		c.setRequestProperty(key, value);
	}

	@Override
	public void addRequestProperty(String key, String value) {
		c.addRequestProperty(key, value);
	}

	@Override
	public String getRequestProperty(String key) {
		return c.getRequestProperty(key);
	}

	@Override
	public Map<String, List<String>> getRequestProperties() {
		return c.getRequestProperties();
	}

	@Override
	public String getHeaderField(String name) {
		return c.getHeaderField(name);
	}

	@Override
	public String getHeaderField(int n) {
		return c.getHeaderField(n);
	}

	@Override
	public String getHeaderFieldKey(int n) {
		return c.getHeaderFieldKey(n);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return c.getHeaderFields();
	}

	@Override
	public long getHeaderFieldDate(String name, long def) {
		return c.getHeaderFieldDate(name, def);
	}

	@Override
	public int getContentLength() {
		return c.getContentLength();
	}

	@Override
	public long getContentLengthLong() {
		return c.getContentLengthLong();
	}

	@Override
	public String getContentType() {
		return c.getContentType();
	}

	@Override
	public Permission getPermission() throws IOException {
		return c.getPermission();
	}

	private HttpsURLConnection tls() {
		// The cast holds only for https URLs, where the JDK's connection is an HttpsURLConnection;
		// every TLS method below goes through it.
		return (HttpsURLConnection) c;
	}

	@Override
	public String getCipherSuite() {
		return tls().getCipherSuite();
	}

	@Override
	public Certificate[] getLocalCertificates() {
		return tls().getLocalCertificates();
	}

	@Override
	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		return tls().getServerCertificates();
	}

	@Override
	public void setHostnameVerifier(HostnameVerifier v) {
		tls().setHostnameVerifier(v);
	}

	@Override
	public HostnameVerifier getHostnameVerifier() {
		return tls().getHostnameVerifier();
	}

	@Override
	public void setSSLSocketFactory(SSLSocketFactory sf) {
		tls().setSSLSocketFactory(sf);
	}

	@Override
	public SSLSocketFactory getSSLSocketFactory() {
		return tls().getSSLSocketFactory();
	}
}
