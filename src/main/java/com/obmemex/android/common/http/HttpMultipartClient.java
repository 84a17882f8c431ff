/*
 * Builds and sends a single multipart/form-data upload over a raw socket, then reads the reply.
 * The constructor and the setters only collect state: target, method, cookies, fields and one file
 * with its length. send then writes the request line, headers, every field part, the file part
 * streamed from the RandomAccessFile and the closing delimiter. It then parses the status code and
 * body into fields that the getters return. The getters hold nothing useful until send has
 * returned normally.
 */
package com.obmemex.android.common.http;

import android.content.Context;

import com.obmemex.android.uhub.util.LogCat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A multipart/form-data request written by hand over a socket (TLS on port 443): the fields,
 * one Cookie line and one file part of exactly fileLength bytes read from the file's current
 * position.
 */
public class HttpMultipartClient {
	private static final String USER_AGENT = "FileSocialClient 1.0";
	private static final String END = "\r\n";

	/**
	 * Chosen once per instance from a non-negative random int. The same value goes into the
	 * Content-Type header, each part delimiter and the closing delimiter, so all three agree.
	 */
	private final String boundary = String.valueOf(new Random().nextInt(Integer.MAX_VALUE));

	private String host;
	private String path;
	private int port;
	private String orgPath;
	private String requestMethod = "POST";

	private List<Parameter> cookies = new ArrayList<Parameter>();
	private List<Parameter> fields = new ArrayList<Parameter>();

	private String fileName;
	private RandomAccessFile file;
	private long fileLength;

	private int responseCode;
	private String responseBody;

	public HttpMultipartClient(String host, String path, int port) {
		this.host = host;
		this.path = path;
		this.port = port;
	}

	/**
	 * The Context is accepted but not kept; this behaves exactly like the three-argument
	 * constructor.
	 */
	public HttpMultipartClient(String host, String path, int port, Context context) {
		this(host, path, port);
	}

	public void setOrgPath(String orgPath) {
		this.orgPath = orgPath;
	}

	public void setRequestMethod(String requestMethod) {
		this.requestMethod = requestMethod;
	}

	public void addCookie(String name, String value) {
		cookies.add(new Parameter(name, value));
	}

	public void addField(String name, String value) {
		fields.add(new Parameter(name, value));
	}

	/**
	 * Only one file is held, so a second call replaces the first. send reads fileLength bytes
	 * starting at the file's current position and leaves the position advanced.
	 */
	public void addFile(String fileName, RandomAccessFile file, long fileLength) {
		this.fileName = fileName;
		this.file = file;
		this.fileLength = fileLength;
	}

	/**
	 * Sends the request and reads the whole reply. HTTP/1.0 with Connection: close, so the reply
	 * ends at its Content-Length or when the server closes the connection.
	 */
	public void send() throws IOException {
		StringBuilder body = new StringBuilder();
		for (Parameter field : fields) {
			body.append("--").append(boundary).append(END);
			body.append("Content-Disposition: form-data; name=\"").append(field.getName())
					.append("\"").append(END).append(END);
			body.append(field.getValue()).append(END);
		}
		body.append("--").append(boundary).append(END);
		body.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(fileName)
				.append("\"").append(END).append(END);
		// The part headers are encoded to bytes before anything is sent, so their exact byte
		// length can go into Content-Length.
		byte[] head = body.toString().getBytes("UTF-8");
		// CRLF ends the file data, then "--boundary--" closes the body. With boundary 42 this is
		// CRLF, "--42--", CRLF, which is 8 bytes.
		byte[] tail = (END + "--" + boundary + "--" + END).getBytes("UTF-8");

		StringBuilder headers = new StringBuilder();
		headers.append(requestMethod).append(" ").append(path).append(" HTTP/1.0").append(END);
		headers.append("Host: ").append(host).append(END);
		headers.append("User-Agent: ").append(USER_AGENT).append(END);
		headers.append("Connection: close").append(END);
		headers.append("Content-Type: multipart/form-data; boundary=").append(boundary).append(END);
		if (!cookies.isEmpty()) {
			headers.append("Cookie: ");
			for (Iterator<Parameter> iter = cookies.iterator(); iter.hasNext();) {
				Parameter param = iter.next();
				headers.append(param.getName()).append("=").append(param.getValue());
				if (iter.hasNext()) {
					headers.append("; ");
				}
			}
			headers.append(END);
		}
		// The declared length uses fileLength, not the file's size on disk. With a 200-byte head,
		// fileLength 5 and an 8-byte tail it is 213, and the copy loop below must supply exactly
		// those 5 bytes.
		headers.append("Content-Length: ").append(head.length + fileLength + tail.length)
				.append(END).append(END);

		Socket socket;
		// Only port 443 gets TLS; every other port, including other TLS ports, is sent as plain
		// text.
		if (port == 443) {
			SSLSocket tls = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
			// the certificate must name the host
			SSLParameters checks = tls.getSSLParameters();
			checks.setEndpointIdentificationAlgorithm("HTTPS");
			tls.setSSLParameters(checks);
			socket = tls;
		} else {
			socket = new Socket(host, port);
		}
		try {
			OutputStream out = socket.getOutputStream();
			out.write(headers.toString().getBytes("UTF-8"));
			out.write(head);
			byte[] buffer = new byte[1024];
			long left = fileLength;
			while (left > 0) {
				// The cast cannot overflow because the value is at most 1024. Reading never asks
				// for more than is left, so extra bytes in the file are not sent.
				int length = file.read(buffer, 0, (int) Math.min(buffer.length, left));
				if (length == -1) {
					// The headers have already promised fileLength bytes, so a short file ends the
					// request with an error instead of sending a body shorter than declared.
					throw new IOException("file ended " + left + " bytes early: " + orgPath);
				}
				out.write(buffer, 0, length);
				left -= length;
			}
			out.write(tail);
			out.flush();
			LogCat.d("uploaded " + fileLength + " bytes of " + orgPath + " to " + host + path);

			InputStream in = socket.getInputStream();
			String statusLine = readLine(in);
			// For "HTTP/1.0 200 OK" the second space-separated token is "200". A status line with
			// no space throws here.
			responseCode = Integer.parseInt(statusLine.split(" ")[1]);
			long contentLength = -1;
			// Headers end at the first empty line. readLine also returns "" at end of stream, so a
			// reply cut off inside the headers ends the loop too.
			for (String line = readLine(in); line.length() > 0; line = readLine(in)) {
				if (line.toLowerCase().startsWith("content-length:")) {
					// "content-length:" is 15 characters, so the substring starts at the value,
					// for example " 12" trimmed to 12.
					contentLength = Long.parseLong(line.substring(15).trim());
				}
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			int length;
			// Without a Content-Length, contentLength stays -1 and never equals the size, so
			// reading runs until the server closes the connection.
			while (contentLength != reply.size() && (length = in.read(buffer)) != -1) {
				reply.write(buffer, 0, length);
			}
			responseBody = reply.toString("UTF-8");
		} finally {
			socket.close();
		}
	}

	/**
	 * One header line without its CRLF.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int ch;
		// Reads one byte at a time so no body bytes are consumed past the header line. Each byte
		// becomes one char, and a bare CR is dropped wherever it appears.
		while ((ch = in.read()) != -1 && ch != '\n') {
			if (ch != '\r') {
				line.append((char) ch);
			}
		}
		return line.toString();
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getResponseBody() {
		return responseBody;
	}

	public class Parameter {
		private String name;
		private String value;

		public Parameter(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}
	}
}
