/*
 * Supplies TLS sockets to Apache HttpClient as a LayeredSocketFactory. Both paths turn on the
 * HTTPS endpoint identification algorithm: a direct connection and TLS layered over an existing
 * socket. The handshake therefore checks the server's host name against its certificate, and
 * timeouts come from the client's HttpParams.
 */
package com.obmemex.android.uhub.service;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * TLS sockets from the default SSLContext for the notification server's HttpClient; the
 * certificate and the host name are checked as the platform does.
 */
public class MySSLSocketFactory implements LayeredSocketFactory {
	private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	@Override
	public Socket connectSocket(Socket sock, String host, int port,
			InetAddress localAddress, int localPort, HttpParams params)
			throws IOException {
		SSLSocket sslSocket = (SSLSocket) (sock != null ? sock : createSocket());
		// The socket is bound only when a local address or port is given; a negative port is
		// raised to 0, which lets the system pick one.
		if (localAddress != null || localPort > 0) {
			sslSocket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
		}
		SSLParameters sslParameters = sslSocket.getSSLParameters();
		// Set before connecting so that the handshake, which runs later, verifies the host.
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParameters);
		sslSocket.connect(new InetSocketAddress(host, port),
				HttpConnectionParams.getConnectionTimeout(params));
		sslSocket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
		return sslSocket;
	}

	@Override
	public boolean isSecure(Socket sock) {
		// HttpClient treats every socket from this factory as secure.
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port,
			boolean autoClose) throws IOException {
		// Wraps an already connected socket, for example a proxy tunnel, in TLS for the given
		// host.
		SSLSocket sslSocket = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
		SSLParameters sslParameters = sslSocket.getSSLParameters();
		sslParameters.setEndpointIdentificationAlgorithm("HTTPS");
		sslSocket.setSSLParameters(sslParameters);
		return sslSocket;
	}
}
