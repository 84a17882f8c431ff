package com.obmemex.android.uhub.host;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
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
 * Host: the device's HTTPS connection as the app's uploaders and downloaders see it. The JVM's
 * connection is used, with one difference of the device's stack: once the response has been
 * asked for, the request body stream is already closed on the caller's behalf, so a later flush
 * or close of it does nothing instead of failing with "closed".
 */
final class DeviceHttps extends HttpsURLConnection {
	private static boolean installed;

	private final HttpsURLConnection d;
	private boolean answered;

	private DeviceHttps(URL url, HttpsURLConnection d) {
		super(url);
		this.d = d;
	}

	/** Routes https: URLs through this connection (once per JVM). */
	static synchronized void install() {
		if (installed) {
			return;
		}
		installed = true;
		try {
			final URL base = new URL("https://localhost/");
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					return new DeviceHttps(u, (HttpsURLConnection) new URL(base, u.toExternalForm()).openConnection());
				}
			});
		} catch (IOException | Error e) {
			// another handler factory is in place: the JVM's connection stays
		}
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return new FilterOutputStream(d.getOutputStream()) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
			}

			@Override
			public void flush() throws IOException {
				if (!answered) {
					out.flush();
				}
			}

			@Override
			public void close() throws IOException {
				if (!answered) {
					out.close();
				}
			}
		};
	}

	@Override
	public InputStream getInputStream() throws IOException {
		answered = true;
		return d.getInputStream();
	}

	@Override
	public int getResponseCode() throws IOException {
		answered = true;
		return d.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException {
		answered = true;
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
	public void setRequestMethod(String method) throws ProtocolException {
		d.setRequestMethod(method);
	}

	@Override
	public String getRequestMethod() {
		return d.getRequestMethod();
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
	public String getCipherSuite() {
		return d.getCipherSuite();
	}

	@Override
	public Certificate[] getLocalCertificates() {
		return d.getLocalCertificates();
	}

	@Override
	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		return d.getServerCertificates();
	}

	@Override
	public void setHostnameVerifier(HostnameVerifier v) {
		d.setHostnameVerifier(v);
	}

	@Override
	public HostnameVerifier getHostnameVerifier() {
		return d.getHostnameVerifier();
	}

	@Override
	public void setSSLSocketFactory(SSLSocketFactory sf) {
		d.setSSLSocketFactory(sf);
	}

	@Override
	public SSLSocketFactory getSSLSocketFactory() {
		return d.getSSLSocketFactory();
	}
}
