/*
 * Schedules upload tasks on the shared upload thread pool and can also post a whole file as a
 * single multipart HTTP request. The constructors without a file serve scheduling: new tasks are
 * checked for duplicates in UploadDBHandle and start at part 1, while resumed tasks keep their
 * stored row id and part. The constructor that takes a file reads its size and name and builds the
 * request URL that upload() then uses.
 */
package com.obmemex.android.uhub.service;

import android.content.Context;
import android.util.Log;

import com.obmemex.android.common.http.HttpMultipartClient;
import com.obmemex.android.uhub.Constants;
import com.obmemex.android.uhub.LoginActivity;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class UploadNewService {
	private static final String USER_AGENT = "FileSocialClient 1.0";	
	private static final String METHOD_POST = "POST";
	private static final String END = "\r\n";
	/**
	 * Fixed multipart boundary for uploadByHttp; the same text must appear in the Content-Type
	 * header and around the body.
	 */
	private static final String BOUNDARY = "*****";	
	private static final String EQUAL = "=";
	private static final String AND = "&";
	private static final String HYPHENS = "--";	
	
	private String path = null;
	private String orgPath = null;
	
	private long fileSize = 0;
	private String fileName = null;
	private Context context;
	private File uploadFile;
	
	private String urlPath = null;
	private StringBuilder headersBuffer;
	private StringBuilder bodyBuffer;
	private final String boundary = new Integer(new Random().nextInt(Integer.MAX_VALUE)).toString();
	
	
	
	private List<HttpMultipartClient.Parameter> headers;
	private List<HttpMultipartClient.Parameter> cookies;
	private List<HttpMultipartClient.Parameter> fields;
	
	/**
	 * Only when className equals LoginActivity's class name does this start the upload threads and
	 * restart unfinished database rows; other callers get just the context. className must not be
	 * null.
	 */
	public UploadNewService(Context context, String className) {
		this.context = context;
		if(className.equals(LoginActivity.class.getName())) {
			CreateUploadThreadPool.startUploadThread();
			new UploadDBHandle(this.context).startUnfinishedTask();
		}
	}
	
	public UploadNewService(Context context) {
		this.context = context;
	}
	
	/**
	 * add the Task to threadpool
	 */
	public boolean addTaskToThreadPool(File file, String path){
		// False when isDuplicateTask returns -1, meaning the same file and target are already
		// recorded or the insert failed; otherwise the task runs from part 1 with the new row id.
		boolean isAbleCreatNew = true;
		UploadDBHandle mduploadDBHandle = new UploadDBHandle(context);
		long id = mduploadDBHandle.isDuplicateTask(file, path);
		if(id == -1){
			isAbleCreatNew = false;
		}else{
			CreateUploadThreadPool.getThreadPoolInstance().execute(new ThreadPoolTask(file, path, 1, id,context));
		}
		return isAbleCreatNew;
	}
	
	/**
	 * add the unfinished task to threadpool
	 */
	public void addTaskToThreadPool(File file, String path,int currentpartno,long id){
		// No duplicate check here, because the row already exists; currentpartno and id come from
		// that stored row.
		CreateUploadThreadPool.getThreadPoolInstance().execute(new ThreadPoolTask(file, path, currentpartno, id, context));
	}
	
	
	
	/**
	 * Size and name are read once here and later set the Content-Length and the disposition line.
	 */
	public UploadNewService(File uploadFile, String path, Context context) {
		this.uploadFile = uploadFile;
		this.context = context;
		this.path = path;
		this.orgPath = uploadFile.getPath();
		this.fileSize = uploadFile.length();
		this.fileName = uploadFile.getName();
		
		this.urlPath = prepareURL();
	}


	@SuppressWarnings("unused")
	private void preHeaders() {
		if(Log.isLoggable("PCCW_uHub", Log.DEBUG)) {
			Log.d("PCCW_uHub", "Pre headers");
		}
		
		headersBuffer = new StringBuilder();
		
		headersBuffer.append(METHOD_POST).append(" ").append("/cloud/xml").append(" ").append("HTTP/1.1").append(END);		
		headersBuffer.append("User-Agent: ").append(USER_AGENT).append(END);
		headersBuffer.append("Host: ").append(SpaceService.API_PURE_HOST).append(END);
		headersBuffer.append("Content-Type: multipart/form-data; boundary=").append(boundary).append(END);
		
		/*
		 * Adds all custom headers
		 */
		if (!headers.isEmpty()) {
			for (HttpMultipartClient.Parameter param : headers) {
				headersBuffer.append(param.getName());
				headersBuffer.append(": ");
				headersBuffer.append(param.getValue());
				headersBuffer.append(END);

				if(Log.isLoggable("PCCW_uHub", Log.DEBUG)) {
					Log.d("PCCW_uHub", "Header added: " + param);
				}
			}
		}

		/*
		 * Adds cookies if any
		 */
		if (!cookies.isEmpty()) {
			headersBuffer.append("Cookie: ");

			for (Iterator<HttpMultipartClient.Parameter> iter = cookies.iterator(); iter.hasNext();) {
				HttpMultipartClient.Parameter param = iter.next();
				headersBuffer.append(param.getName());
				headersBuffer.append("=");
				headersBuffer.append(param.getValue());

				if (iter.hasNext()) {
					headersBuffer.append("; ");
				}

				if(Log.isLoggable("PCCW_uHub", Log.DEBUG)) {
					Log.d("PCCW_uHub", "Cookie added: " + param);
				}
			}

			headersBuffer.append(END);
		}
		headersBuffer.append("Content-Length: ");
	}
	
	/**
	 * prepare special url on big file uploading
	 * @return the URL prepared
	 */
	private String prepareURL() {
		StringBuffer sb = new StringBuffer();
		// The result is BASE_URL?act=uploaditem&channel=android&sid=<sid>, with the sid that
		// SpaceService holds at construction time.
		sb.append(SpaceService.BASE_URL).append("?");
		sb.append("act").append(EQUAL).append("uploaditem").append(AND);
		sb.append("channel").append(EQUAL).append("android").append(AND);
		sb.append("sid").append(EQUAL).append(SpaceService.getInstance().sid);
		return sb.toString();
	}
	
	public void upload() throws IOException {
		// Throws MalformedURLException, an IOException, when the prepared string is not a valid
		// URL.
		URL url = new URL(urlPath);
		
		if (Constants.IS_HTTPS) {
			uploadByHttps(url);
		} else {
			uploadByHttp(url);
		}
		
		
	}
	
	public void uploadByHttps(URL url) {
	}
	
	
	public void uploadByHttp(URL url) throws IOException {
		
		DataOutputStream ds = null;
		
		FileInputStream fStream = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			Log.d("PCCW_uHub", "======================== \ufffd\u01f7\ufffd\u05b4\ufffd\u0435\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd  ==========================");
			Log.d("PCCW_uHub", "url  = " + url.toString());
			// 建立输入流，向指向的URL传入参数
			conn.setDoInput(true);
			// Needed to write a request body; the body is written after the headers below are set.
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			conn.setRequestMethod(METHOD_POST);
			conn.addRequestProperty(METHOD_POST, "/" + "  HTTP/1.1");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);
			// Must equal the bytes written below: the file size plus each framing line. writeBytes
			// writes one byte per char, so String lengths count bytes. For the name a.txt the
			// framing is 9 + 63 + 2 + 2 + 11 = 87, so a 1000-byte file gives 1087.
			conn.setRequestProperty("Content-Length", String.valueOf(fileSize
					+ (HYPHENS + BOUNDARY + END).length()
					+ ("Content-Disposition: form-data; name=\"" + fileName + "\";" + "filename=\"" + fileName + "\"" + END).length()
					+ END.length() + END.length()
					+ (HYPHENS + BOUNDARY + HYPHENS + END).length()));
			
			ds = new DataOutputStream(conn.getOutputStream());
			// The write order matches the length sum: boundary, disposition, blank line, file
			// data, CRLF, closing boundary.
			ds.writeBytes(HYPHENS + BOUNDARY + END);
			ds.writeBytes("Content-Disposition: form-data; name=\"" + fileName + "\";" + "filename=\"" + fileName + "\"" + END);
			ds.writeBytes(END);
			
			/* 把上传的文件转化成流数据 */
			fStream = new FileInputStream(uploadFile);
			// 从文件中读取数据到缓冲区
			int bufferSize = 1 * 1024;
			// A read may return fewer bytes than the buffer holds, so only length bytes are
			// written each time.
			byte[] buffer = new byte[bufferSize];

			int length = -1;
			// 将文件数据到DataOutputStream流中
			while ((length = fStream.read(buffer)) != -1) {
				ds.write(buffer, 0, length);
				Log.d("PCCW_uHub", "\ufffd\ufffd\ufffd\ufffd\u0434\ufffd\ufffd : length = " + length);
			}
			ds.writeBytes(END);
			// The two trailing hyphens mark this boundary as the end of the multipart body.
			ds.writeBytes(HYPHENS + BOUNDARY + HYPHENS + END);

			fStream.close();
			ds.flush();

			// getInputStream finishes the request and throws an IOException when the server
			// answers with an error status.
			InputStream is = conn.getInputStream();
			StringBuffer b = new StringBuffer();
			// Reads one byte at a time to the end of the stream and casts each byte to a char, so
			// multi-byte text is not decoded.
			for (int ch; (ch = is.read()) != -1;) {
				b.append((char) ch);
				Log.d("PCCW_uHub", "\ufffd\ufffd\ufffd\u06b6\ufffd\u0221 : ch = " + ch);
			}

			ds.close();
		} catch (IOException e) {
			// Logged and then rethrown, so the caller still sees the failure.
			Log.e("PCCW_uHub", "upload failed", e);
			throw e;
		}
		
	}
	
}
