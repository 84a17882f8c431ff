package com.obmemex.android.uhub.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Host: java.net.URL connections as a device makes them. A device's HttpURLConnection ignores a
 * flush of the request body once the response has been read (the app closes its body stream after
 * reading the reply); the JVM's throws "closed". Everything else is the JVM's connection.
 */
public final class DeviceHttp extends HttpsURLConnection {

	private static boolean installed;

	private final HttpURLConnection d;
	private boolean responded;

	private DeviceHttp(URL url, HttpURLConnection d) {
		super(url);
		this.d = d;
	}

	/** Installs the device's connections for http and https (once per JVM). */
	public static synchronized void install() {
		if (installed || Boolean.getBoolean("host.devicehttp")) {
			return;
		}
		installed = true;
		System.setProperty("host.devicehttp", "true");
		try {
			final URL http = new URL("http://localhost/");
			final URL https = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null
					: new URLStreamHandler() {
						@Override
						protected URLConnection openConnection(URL u) throws IOException {
							URL jvm = new URL(u.getProtocol().equals("http") ? http : https, u.toString());
							return new DeviceHttp(u, (HttpURLConnection) jvm.openConnection());
						}
					});
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		final OutputStream out = d.getOutputStream();
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				out.write(b);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void flush() throws IOException {
				if (!responded) {
					out.flush();
				}
			}

			@Override
			public void close() throws IOException {
				out.close();
			}
		};
	}

	@Override
	public InputStream getInputStream() throws IOException {
		responded = true;
		return d.getInputStream();
	}

	@Override
	public int getResponseCode() throws IOException {
		responded = true;
		return d.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException {
		responded = true;
		return d.getResponseMessage();
	}

	@Override
	public InputStream getErrorStream() {
		return d.getErrorStream();
	}

	@Override
	public void connect() throws IOException {
		d.connect();
	}

	@Override
	public void disconnect() {
		d.disconnect();
	}

	@Override
	public boolean usingProxy() {
		return d.usingProxy();
	}

	@Override
	public void setRequestMethod(String method) throws java.net.ProtocolException {
		d.setRequestMethod(method);
	}

	@Override
	public String getRequestMethod() {
		return d.getRequestMethod();
	}

	@Override
	public void setChunkedStreamingMode(int chunklen) {
		d.setChunkedStreamingMode(chunklen);
	}

	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		d.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setFixedLengthStreamingMode(long contentLength) {
		d.setFixedLengthStreamingMode(contentLength);
	}

	@Override
	public void setInstanceFollowRedirects(boolean follow) {
		d.setInstanceFollowRedirects(follow);
	}

	@Override
	public boolean getInstanceFollowRedirects() {
		return d.getInstanceFollowRedirects();
	}

	@Override
	public void setConnectTimeout(int timeout) {
		d.setConnectTimeout(timeout);
	}

	@Override
	public int getConnectTimeout() {
		return d.getConnectTimeout();
	}

	@Override
	public void setReadTimeout(int timeout) {
		d.setReadTimeout(timeout);
	}

	@Override
	public int getReadTimeout() {
		return d.getReadTimeout();
	}

	@Override
	public void setDoInput(boolean doinput) {
		d.setDoInput(doinput);
	}

	@Override
	public boolean getDoInput() {
		return d.getDoInput();
	}

	@Override
	public void setDoOutput(boolean dooutput) {
		d.setDoOutput(dooutput);
	}

	@Override
	public boolean getDoOutput() {
		return d.getDoOutput();
	}

	@Override
	public void setUseCaches(boolean usecaches) {
		d.setUseCaches(usecaches);
	}

	@Override
	public boolean getUseCaches() {
		return d.getUseCaches();
	}

	@Override
	public void setAllowUserInteraction(boolean allow) {
		d.setAllowUserInteraction(allow);
	}

	@Override
	public boolean getAllowUserInteraction() {
		return d.getAllowUserInteraction();
	}

	@Override
	public void setIfModifiedSince(long ifmodifiedsince) {
		d.setIfModifiedSince(ifmodifiedsince);
	}

	@Override
	public long getIfModifiedSince() {
		return d.getIfModifiedSince();
	}

	@Override
	public void setRequestProperty(String key, String value) {
		d.setRequestProperty(key, value);
	}

	@Override
	public void addRequestProperty(String key, String value) {
		d.addRequestProperty(key, value);
	}

	@Override
	public String getRequestProperty(String key) {
		return d.getRequestProperty(key);
	}

	@Override
	public Map<String, List<String>> getRequestProperties() {
		return d.getRequestProperties();
	}

	@Override
	public String getHeaderField(String name) {
		return d.getHeaderField(name);
	}

	@Override
	public String getHeaderField(int n) {
		return d.getHeaderField(n);
	}

	@Override
	public String getHeaderFieldKey(int n) {
		return d.getHeaderFieldKey(n);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return d.getHeaderFields();
	}

	@Override
	public long getHeaderFieldDate(String name, long def) {
		return d.getHeaderFieldDate(name, def);
	}

	@Override
	public int getContentLength() {
		return d.getContentLength();
	}

	@Override
	public long getContentLengthLong() {
		return d.getContentLengthLong();
	}

	@Override
	public String getContentType() {
		return d.getContentType();
	}

	@Override
	public String getContentEncoding() {
		return d.getContentEncoding();
	}

	@Override
	public long getDate() {
		return d.getDate();
	}

	@Override
	public long getLastModified() {
		return d.getLastModified();
	}

	@Override
	public long getExpiration() {
		return d.getExpiration();
	}

	@Override
	public Object getContent() throws IOException {
		responded = true;
		return d.getContent();
	}

	@Override
	public String getCipherSuite() {
		return https().getCipherSuite();
	}

	@Override
	public Certificate[] getLocalCertificates() {
		return https().getLocalCertificates();
	}

	@Override
	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		return https().getServerCertificates();
	}

	@Override
	public void setHostnameVerifier(HostnameVerifier v) {
		https().setHostnameVerifier(v);
	}

	@Override
	public HostnameVerifier getHostnameVerifier() {
		return https().getHostnameVerifier();
	}

	@Override
	public void setSSLSocketFactory(SSLSocketFactory sf) {
		https().setSSLSocketFactory(sf);
	}

	@Override
	public SSLSocketFactory getSSLSocketFactory() {
		return https().getSSLSocketFactory();
	}

	private HttpsURLConnection https() {
		if (!(d instanceof HttpsURLConnection)) {
			throw new IllegalStateException("not an https connection");
		}
		return (HttpsURLConnection) d;
	}

	@Override
	public String toString() {
		return d.toString();
	}
}
