/*
 * Builds and sends multipart POST uploads of one local file to the space service, records progress
 * and leaves the server's parsed reply in actionResult. Callers either add fields, cookies and the
 * file through the add methods or let prepare and prepareProfile fill them; those helpers also
 * open the file for reading. prepareBody then renders the text that comes before the file bytes.
 * An upload method writes that text, streams the file (or one slice of it for part uploads) and
 * ends with lastBoundary. breakPointUpload drives the part-by-part path, retrying each part, and
 * depends on uploadByHttp to set actionResult and close the reader after every attempt.
 */
package com.obmemex.android.uhub.service;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.obmemex.android.common.http.MyUrlConnection;
import com.obmemex.android.uhub.DownHandler;
import com.obmemex.android.uhub.model.ActionResult;
import com.obmemex.android.uhub.util.DataBaseUtils;
import com.obmemex.android.uhub.util.LogCat;
import com.obmemex.android.uhub.util.TaskUtil;
import com.obmemex.android.uhub.util.Timer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class UploadService {

	private static final int CAPACITY = 1024;
	private static final String USER_AGENT = "FileSocialClient 1.0";

	private static final String EQUAL = "=";
	private static final String AND = "&";
	private static final String END = "\r\n";
	private static final String METHOD_POST = "POST";

	/**
	 * Passes every check to the platform default HostnameVerifier, so a host is accepted exactly
	 * when the default verifier accepts it.
	 */
	static final HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(
					hostname, session);
		}
	};

	/**
	 * A random non-negative int written as decimal text. The same value separates every part of
	 * this instance's body and is sent in the Content-Type header.
	 */
	private final String boundary = String.valueOf(new Integer(
			new Random().nextInt(Integer.MAX_VALUE)));
	/**
	 * Written after the file bytes. Its leading CRLF ends the file data, and the trailing "--"
	 * marks the closing boundary.
	 */
	private final String lastBoundary = END + "--" + boundary + "--" + END;

	private StringBuilder headersBuffer;
	private StringBuilder bodyBuffer;

	private List<Parameter> headers;
	private List<Parameter> cookies;
	private List<Parameter> fields;

	private RandomAccessFile randomAccessFile;

	private String host = SpaceService.API_PURE_HOST;
	private String fileName;
	private String path;
	private long fileSize;
	private Context context;
	private Timer timer = null;
	/**
	 * Last whole percent that sendMsg wrote to the database. It is reset to -1 before each
	 * transfer so that the first chunk's percent is recorded.
	 */
	int lastProgress = -1;
	private long id;
	private String itemid;
	private long offset = 0;
	private File uploadFile;
	public boolean isCancel = false;
	private boolean isShowPressView = true;
	public ActionResult actionResult;
	public boolean cancelConfirm = false;
	public DownHandler downHandler;
	private int downLoadFileSize;
	/**
	 * partNo, partTotal and partSize describe the slice that the next request sends. By default
	 * there is one part covering the whole file.
	 */
	private int partNo = 1;
	private int partTotal = 1;
	private long partSize = 0l;

	public UploadService(File uploadFilePath, String path, Context context) {
		init(uploadFilePath, path, context);
	}

	public UploadService(File uploadFilePath, String path, Context context,
			boolean isShowPressView) {
		this.isShowPressView = isShowPressView;
		init(uploadFilePath, path, context);
	}

	public UploadService(File uploadFilePath, String path, String itemid,
			Context context, boolean isShowPressView) {
		this.itemid = itemid;
		this.isShowPressView = isShowPressView;
		init(uploadFilePath, path, context);
	}

	public UploadService(File uploadFile, String path, String itemid,
			Context context, boolean isShowPressView, long id) {
		this.itemid = itemid;
		this.isShowPressView = isShowPressView;
		this.id = id;
		init(uploadFile, path, context);
	}

	/**
	 * Captures the file's name and length at construction. Headers, cookies and fields start
	 * empty, and the file is not opened until prepare or prepareProfile runs.
	 */
	void init(File uploadFile, String path, Context context) {

		this.uploadFile = uploadFile;
		fileName = uploadFile.getName();
		fileSize = uploadFile.length();
		this.context = context;
		this.path = path;
		this.partSize = uploadFile.length();

		headers = new ArrayList<Parameter>();
		cookies = new ArrayList<Parameter>();

		fields = new ArrayList<Parameter>();

	}

	public void setOffset(long offset) {
		this.offset = offset;
	}

	/**
	 * Builds a raw request head in headersBuffer that ends with an open "Content-Length: " line
	 * for a caller to complete. The upload methods set their headers through HttpURLConnection
	 * instead.
	 */
	private void preHeaders() {

		if (Log.isLoggable("AcmeHub", Log.DEBUG)) {
			Log.d("AcmeHub", "Pre headers");
		}

		headersBuffer = new StringBuilder();

		headersBuffer.append(METHOD_POST).append(" ").append("/cloud/xml")
				.append(" ").append("HTTP/1.1").append(END);
		headersBuffer.append("User-Agent: ").append(USER_AGENT).append(END);
		headersBuffer.append("Host: ").append(host).append(END);
		headersBuffer.append(
				"Content-Type: multipart/form-data; boundary=" + boundary)
				.append(END);

		if (!headers.isEmpty()) {
			for (Parameter header : headers) {
				headersBuffer.append(header.getName()).append(": ")
						.append(header.getValue()).append(END);

				if (Log.isLoggable("AcmeHub", Log.DEBUG)) {
					Log.d("AcmeHub", "Header added: " + header);
				}
			}
		}

		// All cookies go on one Cookie line, joined with "; " and with no separator after the last
		// one.
		if (!cookies.isEmpty()) {
			headersBuffer.append("Cookie: ");
			for (Iterator<Parameter> it = cookies.iterator(); it.hasNext();) {

				Parameter cookie = it.next();
				headersBuffer.append(cookie.getName()).append(EQUAL)
						.append(cookie.getValue());

				if (it.hasNext()) {
					headersBuffer.append("; ");
				}

				if (Log.isLoggable("AcmeHub", Log.DEBUG)) {
					Log.d("AcmeHub", "Cookie added: " + cookie);
				}
			}
			headersBuffer.append(END);
		}

		headersBuffer.append("Content-Length: ");

	}

	private void postHeaders() {

	}

	/**
	 * Renders each field as its own form-data part and then opens the file part. Only the file
	 * part's header and blank line go into bodyBuffer, because the upload methods stream the file
	 * bytes afterwards.
	 */
	private void prepareBody() {

		if (Log.isLoggable("AcmeHub", Log.DEBUG)) {
			Log.d("AcmeHub", "Preparing body");
		}

		bodyBuffer = new StringBuilder();

		if (!fields.isEmpty()) {
			for (Parameter field : fields) {
				bodyBuffer.append("--").append(boundary).append(END);
				bodyBuffer.append("Content-Disposition: form-data; name=\"")
						.append(field.getName()).append("\"").append(END);
				bodyBuffer.append(END);
				bodyBuffer.append(field.getValue()).append(END);
				if (Log.isLoggable("AcmeHub", Log.DEBUG)) {
					Log.d("AcmeHub", "Field added: " + field);
				}
			}
		}

		try {
			// The file part is written only once a reader is set, either by addFile or by the
			// prepare helpers.
			if (randomAccessFile != null) {

				bodyBuffer.append("--").append(boundary).append(END);
				// Re-reading the UTF-8 bytes as ISO-8859-1 gives one char per byte.
				// DataOutputStream.writeBytes keeps only the low byte of each char, so the
				// original UTF-8 bytes go on the wire.
				bodyBuffer
						.append("Content-Disposition: form-data; name=\"")
						.append("file")
						.append("\"; filename=\"")
						.append(new String(fileName.getBytes("UTF-8"),
								"ISO-8859-1")).append("\"").append(END);
				bodyBuffer.append(END);

			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

	}

	/**
	 * A null name or value is rejected up front, so header rendering never writes the text "null".
	 */
	public void addHeader(String name, String value)
			throws IllegalArgumentException {

		if (name == null || value == null) {
			throw new IllegalArgumentException("Header invalid: name=" + name
					+ ", value=" + value);
		}

		headers.add(new Parameter(name, value));
		if (Log.isLoggable("AcmeHub", Log.DEBUG)) {
			Log.d("AcmeHub", "Adding header [" + name + ": " + value
					+ "]");
		}

	}

	public void addCookie(String name, String value)
			throws IllegalArgumentException {

		if (name == null || value == null) {
			throw new IllegalArgumentException("Cookie invalid: name=" + name
					+ ", value=" + value);
		}

		cookies.add(new Parameter(name, value));
		if (Log.isLoggable("AcmeHub", Log.DEBUG)) {
			Log.d("AcmeHub", "Adding cookie [" + name + ": " + value
					+ "]");
		}

	}

	/**
	 * Fields keep insertion order, which is the order of parts in the body. Adding the same name
	 * twice produces two parts.
	 */
	public void addField(String name, String value)
			throws IllegalArgumentException {

		if (name == null || value == null) {
			throw new IllegalArgumentException("Field invalid: name=" + name
					+ ", value=" + value);
		}

		fields.add(new Parameter(name, value));
		if (Log.isLoggable("AcmeHub", Log.DEBUG)) {
			Log.d("AcmeHub", "Adding field [" + name + ": " + value
					+ "]");
		}

	}

	/**
	 * Replaces the file name, size and reader used for the file part. The upload methods read the
	 * stream from its current position and close it when they finish.
	 */
	public void addFile(String name, RandomAccessFile in, long fileSize) {

		if (in == null) {
			throw new IllegalArgumentException("Invalid null input stream");
		}

		fileName = name;
		randomAccessFile = in;
		this.fileSize = fileSize;
		if (Log.isLoggable("AcmeHub", Log.DEBUG)) {
			Log.d("AcmeHub", "Adding file [filename: " + fileName + "]");
		}

	}

	/**
	 * Must run before an upload method, because the params step fills the fields and opens the
	 * file and the body step needs both. Each call appends another full set of fields, so the
	 * lists must be cleared before calling it again.
	 */
	public void prepare() throws IOException {
		prepareParams();
		prepareBody();
	}

	public void prepareProfile() throws IOException {
		prepareProfileParams();
		prepareBody();
	}

	/**
	 * Picks act and path by whether the target path lies under the share folder. Under it, the
	 * item id is sent as path; elsewhere, the path itself is sent.
	 */
	private void prepareParams() throws IOException {
		addField("channel", "android");
		LogCat.d("itemid = " + itemid);
		if (path != null && path.contains("/SPACE/CLOUD/uHub Share")) {

			addField("act", "uploadshareitem");
			addField("path", itemid);
		} else {
			addField("act", "uploaditem");
			addField("path", new String(path.getBytes("UTF-8"), "ISO-8859-1"));
		}
		addField("orgpath", "");
		addField("filename",
				new String(fileName.getBytes("UTF-8"), "ISO-8859-1"));
		addField("filesize", String.valueOf(fileSize));
		addField("partno", String.valueOf(partNo));
		addField("totalpart", String.valueOf(partTotal));
		// Every part is sent with a part offset of 0, while partno, totalpart and partsize tell
		// the server which slice follows.
		addField("partoffset", "0");
		LogCat.d("partSize = " + partSize);
		addField("partsize", String.valueOf(partSize));

		// The session id is read from the SpaceService singleton at call time, so each prepare
		// picks up the current value.
		addCookie("spacesid", SpaceService.getInstance().sid);

		// Opened fresh here because each upload method closes the reader in its finally block.
		randomAccessFile = new RandomAccessFile(uploadFile, "r");

	}

	private void prepareProfileParams() throws IOException {
		addField("channel", "android");
		addField("act", "uploaduserphotoautoconfirm");
		addField("filename",
				new String(fileName.getBytes("UTF-8"), "ISO-8859-1"));
		addField("filesize", String.valueOf(fileSize));
		// The profile request repeats the file name as uploadfile, matching the query built by
		// prepareProfileURL.
		addField("uploadfile",
				new String(fileName.getBytes("UTF-8"), "ISO-8859-1"));

		addCookie("spacesid", SpaceService.getInstance().sid);

		randomAccessFile = new RandomAccessFile(uploadFile, "r");

	}

	/**
	 * Adds the whole file length to the character counts of the prepared text and the closing
	 * boundary, so bodyBuffer must already be built. Example: a 1000-byte file, a 300-char body
	 * and a 16-char boundary give 1316.
	 */
	public long getUploadTotalSize() {
		return fileSize + bodyBuffer.length() + lastBoundary.length();
	}

	/**
	 * The query repeats the act chosen in prepareParams, using the same share-folder test, and
	 * adds channel and sid. The server therefore sees act both in the URL and in the form fields.
	 */
	private String prepareURL() {

		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(SpaceService.BASE_URL).append("?");
		if (path != null && path.contains("/SPACE/CLOUD/uHub Share")) {
			urlBuffer.append("act").append(EQUAL).append("uploadshareitem")
					.append(AND);
		} else {
			urlBuffer.append("act").append(EQUAL).append("uploaditem")
					.append(AND);
		}
		urlBuffer.append("channel").append(EQUAL).append("android")
				.append(AND);
		urlBuffer.append("sid").append(EQUAL)
				.append(SpaceService.getInstance().sid);

		return urlBuffer.toString();

	}

	private String prepareProfileURL() throws IOException {

		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append(SpaceService.BASE_URL).append("?");
		urlBuffer.append("act").append(EQUAL)
				.append("uploaduserphotoautoconfirm").append(AND);
		urlBuffer.append("channel").append(EQUAL).append("android")
				.append(AND);
		// The file name, re-read as ISO-8859-1 text, goes into the query as uploadfile.
		urlBuffer
				.append("uploadfile")
				.append(EQUAL)
				.append(new String(fileName.getBytes("UTF-8"), "ISO-8859-1"))
				.append(AND);
		urlBuffer.append("sid").append(EQUAL)
				.append(SpaceService.getInstance().sid);

		return urlBuffer.toString();

	}

	public void upload() throws IOException {

		String urlPath = prepareURL();
		LogCat.d("upload urlPath = " + urlPath);

		if (urlPath.startsWith("http://")) {
			urlPath = urlPath.replace("http://", "http://");
		}

		URL url = new URL(urlPath);

		// The body is built only when none exists yet, so a second call on the same instance does
		// not append a duplicate set of fields.
		if (bodyBuffer == null) {
			prepare();
		}

		uploadByHttp(url);

	}

	/**
	 * downLoadFileSize is the number of bytes already accepted and selects the first part still to
	 * send. Example: fileSize 1000 and totalPart 3 give partSize 333. With 400 bytes done, partNo
	 * is 400/333+1 = 2. Part 2 sends 333 bytes, and the last part sends 1000-2*333 = 334, which
	 * absorbs the remainder.
	 */
	public void breakPointUpload(long downLoadFileSize, int totalPart)
			throws IOException {

		String urlPath = prepareURL();
		LogCat.d("upload urlPath = " + urlPath);
		if (urlPath.startsWith("http://")) {
			urlPath = urlPath.replace("http://", "http://");
		}
		URL url = new URL(urlPath);

		// totalPart must not exceed fileSize. A zero partSize makes the next division throw
		// ArithmeticException.
		partSize = fileSize / totalPart;
		partNo = (int) (downLoadFileSize / partSize) + 1;
		partTotal = totalPart;
		for (int i = partNo; i <= totalPart; i++) {
			partNo = i;
			if (partNo == totalPart) {
				partSize = fileSize - (totalPart - 1) * partSize;
			}
			LogCat.d("partNo = " + partNo + " , partSize = " + partSize);
			// Clearing here stops one part's fields and cookie from being sent again with the next
			// part.
			fields.clear();
			cookies.clear();
			// Allows up to 25 attempts per part. The wait runs only from the second attempt, and
			// the loop stops early on success (0) or cancel (-2).
			int times = 25;
			do {
				if (times <= 24)
					TaskUtil.wait(5000);
				prepare();
				uploadByHttp(url);
				times--;
			} while (actionResult.resultcode != 0
					&& actionResult.resultcode != -2 && times > 0);

			// Any other result left after the retries abandons the remaining parts.
			if (actionResult != null && actionResult.resultcode != 0) {
				break;
			}
			if (isCancel) {
				actionResult.resultcode = -2;
				break;
			}

		}
		// A last part that is accepted but whose status is not ACTIVE is reported as -3.
		if (partNo == totalPart && actionResult.resultcode == 0
				&& !"ACTIVE".equals(actionResult.status)) {
			actionResult.resultcode = -3;
		}

	}

	/**
	 * Same transfer as uploadByHttp, except that progress is reported as the byte count within the
	 * current part. On failure, actionResult is replaced by a fresh -1 result.
	 */
	public void breakPointUploadByHttp(URL url) throws IOException {

		DataOutputStream dos = null;
		HttpURLConnection conn = null;

		if (timer == null)
			timer = new Timer(15 * 1000, context);

		try {

			conn = (HttpURLConnection) url.openConnection();

			conn.setDoInput(true); // Allow Inputs
			conn.setDoOutput(true); // Allow Outputs
			conn.setUseCaches(false); // Don't use a Cached Copy
			conn.setRequestMethod("POST");
			conn.addRequestProperty("POST", "/  " + "HTTP/1.1");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + boundary);
			conn.setRequestProperty("Content-Length",
					String.valueOf(getUploadTotalSize()));
			conn.setChunkedStreamingMode(1024);
			conn.setDoOutput(true);
			conn.connect();
			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(String.valueOf(bodyBuffer));

			byte[] buffer = new byte[1024];
			int length = 0;
			long bytesSent = 0;
			long temp = this.downLoadFileSize;
			if (this.downLoadFileSize > 0) {
				temp = fileSize - temp;
			}
			LogCat.d("offset = " + offset);
			timer.start();
			lastProgress = -1;
			// Part n starts at (n-1) times the nominal part size. The larger last part still
			// starts there and reads its extra bytes at the end.
			randomAccessFile.seek(((partNo - 1) * (fileSize / partTotal)));

			while (bytesSent < partSize
					&& ((length = randomAccessFile.read(buffer)) != -1)
					&& isCancel == false) {

				Log.d("AcmeHub", "http " + "bytesSent = " + bytesSent);

				bytesSent += length;
				// Trims the final chunk to the part boundary. Example: with partSize 334 and a
				// 1024-byte read, length becomes 334-(1024-1024) = 334 and bytesSent becomes 334.
				if (bytesSent > partSize) {
					length = (int) (partSize - (bytesSent - length));
					bytesSent = partSize;

				}

				sendMsg(1, bytesSent);
				dos.write(buffer, 0, length);
				dos.flush();
				timer.reset();
			}
			LogCat.d("on Destroy id = " + id + " , filepath = " + path);

			dos.writeBytes(String.valueOf(lastBoundary));
			dos.flush();
			timer.reset();
			actionResult = PullService.readUploadResponseXml(conn
					.getInputStream());
			LogCat.d("actionResult.message = " + actionResult.message
					+ " ,resultcode = " + actionResult.resultcode);

			if (isCancel) {
				actionResult.resultcode = -2;
			}

		} catch (Exception e) {
			e.printStackTrace();
			actionResult = new ActionResult();
			actionResult.resultcode = -1;

		} finally {
			timer.finish();
			timer = null;

			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
			if (dos != null) {

				dos.close();
			}

			conn.disconnect();
		}
	}

	public void uploadProfile() throws IOException {
		String urlPath = prepareProfileURL();

		if (urlPath.startsWith("http://")) {
			urlPath = urlPath.replace("http://", "http://");
		}

		URL url = new URL(urlPath);

		if (bodyBuffer == null) {
			prepareProfile();
		}

		uploadByHttpWithoutNotify(url);

	}

	/**
	 * Sends everything from the reader's position to the end over the connection from
	 * MyUrlConnection, and broadcasts the running byte count after each chunk. The reply is only
	 * logged by status code, so actionResult changes only on failure.
	 */
	public void uploadByHttps(URL url) throws IOException {

		DataOutputStream dos = null;
		HttpsURLConnection conn = null;
		try {

			Intent intent = new Intent(
					"com.obmemex.android.uhub.AllUploadsActivity.action");

			conn = MyUrlConnection.getInstance().getHttpsURLConnection(url);
			conn.setDoInput(true); // Allow Inputs
			conn.setDoOutput(true); // Allow Outputs
			conn.setUseCaches(false); // Don't use a Cached Copy
			conn.setRequestMethod("POST");
			conn.addRequestProperty("POST", "/  " + "HTTP/1.1");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + boundary);
			conn.setRequestProperty("Content-Length", String.valueOf(fileSize
					+ bodyBuffer.length() + lastBoundary.length()));
			conn.setChunkedStreamingMode(1024);

			conn.connect();
			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(bodyBuffer.toString());

			byte[] buffer = new byte[1024];
			int length = 0;
			long bytesSent = 0;
			while ((length = randomAccessFile.read(buffer)) != -1) {

				dos.write(buffer, 0, length);
				dos.flush();

				bytesSent += length;

				// Clamps the broadcast count so receivers never see more than fileSize.
				if (bytesSent > fileSize) {
					bytesSent = fileSize;

				}
				intent.putExtra("upload_bytesSent", bytesSent);
				this.context.sendBroadcast(intent);
			}
			dos.writeBytes(lastBoundary);
			dos.flush();
			Log.d("AcmeHub", "code = " + conn.getResponseCode());

		} catch (Exception e) {
			e.printStackTrace();
			actionResult = new ActionResult();
			actionResult.resultcode = -1;

		} finally {

			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
			if (dos != null) {

				dos.close();
			}

			conn.disconnect();
		}
	}

	/**
	 * Sends one part: the prepared text, partSize bytes from the part's nominal offset, and the
	 * closing boundary, then parses the reply into actionResult. A cancel turns a parsed result
	 * into -2.
	 */
	public void uploadByHttp(URL url) throws IOException {

		DataOutputStream dos = null;

		HttpURLConnection conn = null;

		if (timer == null)
			timer = new Timer(15 * 1000, context);

		try {

			conn = (HttpURLConnection) url.openConnection();
			conn.setDoInput(true); // Allow Inputs
			conn.setDoOutput(true); // Allow Outputs
			conn.setUseCaches(false); // Don't use a Cached Copy
			conn.setRequestMethod("POST");
			conn.addRequestProperty("POST", "/  " + "HTTP/1.1");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + boundary);
			conn.setRequestProperty("Content-Length",
					String.valueOf(getUploadTotalSize()));
			conn.setChunkedStreamingMode(1024);
			conn.setDoOutput(true);
			conn.connect();
			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(String.valueOf(bodyBuffer));

			byte[] buffer = new byte[1024];
			int length = 0;
			long bytesSent = 0;
			long tempCurrentSize = this.downLoadFileSize;
			if (this.downLoadFileSize > 0) {
				tempCurrentSize = fileSize - tempCurrentSize;
			}
			LogCat.d("offset = " + offset);
			timer.start();
			lastProgress = -1;
			// each part starts at a multiple of the nominal part size
			randomAccessFile.seek(((partNo - 1) * (fileSize / partTotal)));
			// Set to -1 before streaming, so a failure before the reply is parsed leaves a failed
			// result for breakPointUpload's retry check.
			actionResult = new ActionResult();
			actionResult.resultcode = -1;
			while (bytesSent < partSize
					&& ((length = randomAccessFile.read(buffer)) != -1)
					&& isCancel == false) {

				Log.d("AcmeHub", "http " + "bytesSent = " + bytesSent);

				bytesSent += length;
				if (bytesSent > partSize) {
					length = (int) (partSize - (bytesSent - length));
					bytesSent = partSize;

				}

				// get current transmitted upload data size
				LogCat.d("partNo currensize = "
						+ (((partNo - 1) * (fileSize / partTotal)) + bytesSent));

				dos.write(buffer, 0, length);
				dos.flush();

				// Progress is the position in the whole file, meaning the part's start plus bytes
				// sent, so the stored count keeps growing across parts. Example: part 2 of 3 on a
				// 1000-byte file reports 333+200 = 533 after 200 bytes.
				sendMsg(1,
						(((partNo - 1) * (fileSize / partTotal)) + bytesSent));
				timer.reset();
			}
			LogCat.d("on Destroy id = " + id + " , filepath = "
					+ uploadFile.getPath());

			dos.writeBytes(String.valueOf(lastBoundary));
			dos.flush();
			timer.reset();
			actionResult = PullService.readUploadResponseXml(conn
					.getInputStream());
			LogCat.d("actionResult.message = " + actionResult.message
					+ " ,resultcode = " + actionResult.resultcode);

			if (isCancel) {
				actionResult.resultcode = -2;
			}

		} catch (Exception e) {
			e.printStackTrace();
			if (actionResult == null)
				actionResult = new ActionResult();
			actionResult.resultcode = -1;

		} finally {
			// The timer is dropped so that the next call builds a new one.
			timer.finish();
			timer = null;

			// Closing the reader here is why prepare must reopen it before each retry.
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
			if (dos != null) {

				try {
					dos.close();
				} catch (Exception e) {

					// A failed close marks the upload as failed even when the reply was parsed.
					actionResult.resultcode = -1;
				}
			}

			conn.disconnect();
		}
	}

	/**
	 * Profile path. It streams from the reader's current position to the end with no timer, seek
	 * or progress reporting, and maps any failure to -2 rather than -1.
	 */
	public void uploadByHttpWithoutNotify(URL url) throws IOException {

		DataOutputStream dos = null;

		HttpURLConnection conn = null;
		try {

			conn = (HttpURLConnection) url.openConnection();

			conn.setDoInput(true); // Allow Inputs
			conn.setDoOutput(true); // Allow Outputs
			conn.setUseCaches(false); // Don't use a Cached Copy
			conn.setRequestMethod("POST");
			conn.addRequestProperty("POST", "/  " + "HTTP/1.1");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + boundary);
			conn.setRequestProperty("Content-Length",
					String.valueOf(getUploadTotalSize()));
			conn.setChunkedStreamingMode(1024);
			conn.setDoOutput(true);
			conn.connect();
			dos = new DataOutputStream(conn.getOutputStream());
			dos.writeBytes(String.valueOf(bodyBuffer));

			byte[] buffer = new byte[1024];
			int length = 0;
			while ((length = randomAccessFile.read(buffer)) != -1) {

				dos.write(buffer, 0, length);
				dos.flush();
			}
			dos.writeBytes(String.valueOf(lastBoundary));
			dos.flush();
			actionResult = PullService.readUploadResponseXml(conn
					.getInputStream());
			LogCat.d("actionResult.message = " + actionResult.message
					+ " ,resultcode = " + actionResult.resultcode);

		} catch (Exception e) {
			if (actionResult == null)
				actionResult = new ActionResult();
			actionResult.resultcode = -2;
			e.printStackTrace();

		} finally {

			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
			if (dos != null) {

				dos.close();
			}

			conn.disconnect();
		}
	}

	/**
	 * With the progress view on, flag 1 writes bytesSent to database row id only when the
	 * whole-number percent rises, which limits writes to one per percent. Example: fileSize 1000
	 * and bytesSent 533 give 53, which is written only if lastProgress is below 53. With the view
	 * off, flag 2 shows a toast.
	 */
	private void sendMsg(int flag, long bytesSent) {
		if (isShowPressView) {
			if (flag == 1) {
				Float progress = ((float) bytesSent / fileSize) * 100;
				int presentProgress = progress.intValue();
				LogCat.d("fileSize = " + fileSize);
				LogCat.d("progress = " + presentProgress);
				LogCat.d("lastProgress = " + lastProgress);
				if (presentProgress > lastProgress && isCancel == false) {
					lastProgress = presentProgress;
					DataBaseUtils.getInstance(context).update(id, bytesSent);
				}

			}
		} else {

			if (flag == 2) {
				Toast.makeText(context, "Share finish!", Toast.LENGTH_LONG)
						.show();
			}

		}
	}

	/**
	 * Name/value pair used for headers, cookies and fields. toString renders name:value and prints
	 * a null name as "null".
	 */
	public class Parameter {

		private String name;
		private String value;

		public Parameter(String name, String value) {

			this.name = name;
			this.value = value;
		}

		public void setName(String name) {
			this.name = name;
		}

		public void setValue(String value) {
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(getName())).append(":")
					.append(getValue()).toString();
		}

	}

}
