/*
 * Talks to a cloud storage service's XML API for one process-wide session: logging in, listing and
 * editing items and spaces, downloading thumbnails and files, and uploading files whole or in
 * parts. Each XML call goes through sendRequest, which builds a GET query string or a URL-encoded
 * POST body from an alternating key/value list and sends it with a fresh Apache HttpClient. It
 * then streams the reply into a SAX handler whose context object collects the parsed response.
 * sendRequestWithSid adds the session id and channel, and on HTTP 401 or result code 50021 logs in
 * again with the stored credentials and resends once; uploads use the same retry around a
 * multipart client. The sid, user, credentials and the static host fields are shared state that
 * login sets, and saveUserInfo/loadUserInfo persist sid and user as serialized objects in
 * app-private files.
 */
package com.obmemex.android.uhub.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Xml;

import com.obmemex.android.common.http.HttpMultipartClient;
import com.obmemex.android.common.http.UploadProgressCallback;
import com.obmemex.android.common.xml.RootElement;
import com.obmemex.android.uhub.Constants;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.LoginResponse;
import com.obmemex.android.uhub.model.MarketMessage;
import com.obmemex.android.uhub.model.MarketMessageResponse;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.model.SpaceListResponse;
import com.obmemex.android.uhub.model.User;
import com.obmemex.android.uhub.model.UserMetaData;
import com.obmemex.android.uhub.model.UserSummaryResponse;
import com.obmemex.android.uhub.model.Userclass;
import com.obmemex.android.uhub.model.VersionResponse;
import com.obmemex.android.uhub.service.exception.DeleteFailedException;
import com.obmemex.android.uhub.service.exception.FetchMarketingMessageException;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;
import com.obmemex.android.uhub.util.ArrayUtil;
import com.obmemex.android.uhub.util.LogCat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.ContentHandler;

public class SpaceService {
    /**
     * sendRequest compares the method against this value only, so "get" produces a GET and every
     * other string, including METHOD_POST, produces a form POST.
     */
    private static final Object METHOD_GET = "get";
    private static final String USER_META_DATA_FILE = "user_meta_data";
    private static final String USER_INFO_FILE = "user_info";
    private static final String METHOD_POST = "post";

    public static final String DEFAULT_CHARSET = "UTF-8";


    public static final String API_UHUB_HOST = "cloud.example";

    public static final String API_VIDEO_DOWNLOAD_PATH = "/cloud/videodownload";

    public static final String API_BASE_PATH = "/cloud/xml";
    /**
     * Space API host
     */
    public static final String API_SPACE_HOST = "cloud-dev.example";


    public static String API_PURE_HOST = Constants.IS_HTTPS ? API_UHUB_HOST : API_SPACE_HOST;


    public static final String HTTP = "http" + "://";

    public static final String HTTPS = "https" + "://";

    public static String API_HOST = Constants.IS_HTTPS ? HTTPS + API_PURE_HOST : HTTP + API_PURE_HOST;

    public static String BASE_URL = API_HOST + API_BASE_PATH;


    public static final int HTTPS_PORT = 443;

    /**
     * Session id set by a successful login or by loadUserInfo. It is sent as a "sid" parameter, a
     * "spacesid" cookie or a "&sid=" URL suffix; it is null until one of those runs.
     */
    public String sid;
    public User user;
    public Userclass userclass;
    /**
     * Kept after a successful login so the retry paths can log in again without asking the user.
     */
    public String username = "";
    public String pwd = "";
    public Context ctx;
    public UserMetaData userMetaData;
    /**
     * Static and overwritten by the constructor, so its value reflects the device the singleton
     * was created on; it is appended to most requests as "channel".
     */
    public static String channel = "android";

    private static final String ANDROID = "android";
    private static final String BB = "bb";

    public static final int DEFAULT_FETCH_COUNT = 20;
    private static final int CONNECTION_TIMEOUT = 20000;

    /**
     * Protected so only getInstance (or a subclass) creates it; it picks "bb" when Build.PRODUCT
     * is "blackberry" (case-insensitive) and "android" otherwise.
     */
    protected SpaceService() {

        if ("blackberry".equalsIgnoreCase(Build.PRODUCT)) {
            channel = BB;
        } else {
            channel = ANDROID;
        }

    }

    /**
     * Returns the one shared instance; its ctx field is public and not set here, so callers must
     * assign it before any persistence method runs.
     */
    public static SpaceService getInstance() {
        return Holder.instance;
    }

    /**
     * Holder idiom: the JVM initialises this nested class on the first getInstance call, which
     * creates the instance exactly once without explicit locking.
     */
    private static class Holder {
        public static SpaceService instance = new SpaceService();
    }

    /**
     * Builds a new client with its own single-connection manager on every call; each request
     * method shuts that manager down when it finishes, so clients are never reused across
     * requests.
     */
    public HttpClient getHttpClient() {

        SchemeRegistry supportedSchemes = new SchemeRegistry();
        // Register the "http" and "https" protocol schemes, they are
        // required by the default operator to look up socket factories.
        supportedSchemes.register(new Scheme("http",
                PlainSocketFactory.getSocketFactory(), 80));
        supportedSchemes.register(new Scheme("https",
                SSLSocketFactory.getSocketFactory(), 443));

        // prepare parameters
        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

        HttpProtocolParams.setContentCharset(params, "UTF-8");
        // Expect-continue makes POSTs send the headers first and wait for the server's 100
        // response before the body.
        HttpProtocolParams.setUseExpectContinue(params, true);

        ClientConnectionManager ccm = new SingleClientConnManager(params,
                supportedSchemes);

        DefaultHttpClient httpClient = new DefaultHttpClient(ccm, params);
        httpClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT,
                "CLOUD_SPACE_ANDROID_CLIENT");
        // 20000 ms bounds both establishing the connection and each wait for data on the socket.
        httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
        httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, CONNECTION_TIMEOUT);

        return httpClient;
    }

    /**
     * Plain GET that returns the body as bytes. Any transport error is only printed, and the
     * statusCode check afterwards then throws NetworkException, because statusCode stays 0 when
     * execute fails.
     */
    public byte[] sendRequest(String url) throws NetworkException {
        HttpClient client = getHttpClient();
        HttpGet httpGet = new HttpGet(url);

        byte[] result = null;
        int statusCode = 0;
        HttpResponse httpResponse;
        try {
            httpResponse = client.execute(httpGet);
            HttpEntity entity = httpResponse.getEntity();
            // The body is read before the status is checked, and getBytes() re-encodes the UTF-8
            // string in the platform default charset.
            result = EntityUtils.toString(entity, "UTF-8").getBytes();
            statusCode = httpResponse.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == statusCode) {

                Log.d("App_uHub", "HttpClient SC_OK");
                if (entity != null) {
                    entity.consumeContent();
                }
            } else {
                Log.d("App_uHub", "HttpClient !SC_OK");
            }

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            client.getConnectionManager().shutdown();
        }
        if (statusCode != HttpStatus.SC_OK) {
            throw new NetworkException();
        }

        return result;
    }

    /**
     * Core XML request: params is a flat list alternating String keys and values. The parsed
     * result is not returned but left in whatever context object the handler carries. Transport
     * failures become NetworkException, non-200 replies HttpException, and malformed XML
     * XMLParserException.
     */
    public void sendRequest(RootElement.Handler xmlHander, String method, String url,
                            List params) {
        HttpClient client = getHttpClient();
        HttpUriRequest request;
        if (METHOD_GET.equals(method)) {
            // Example: url ".../xml" with params ["act","list","n",5] becomes
            // ".../xml?act=list&n=5"; if url already contains '?', the parameters are joined with
            // '&' instead.
            String queryString = buildQueryString(url.contains("?"), params);
            url += queryString;
            request = new HttpGet(url);
        } else {// POST
            HttpPost httpPost = new HttpPost(url);
            HttpEntity entity;
            try {
                List<NameValuePair> nvpairs = buildNameValuePairList(params);
                entity = new UrlEncodedFormEntity(nvpairs, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException("encoding failed?", ex);
            }
            httpPost.setEntity(entity);
            request = httpPost;

        }
        request.addHeader("Accept-Charset", "UTF-8");
        try {

            HttpResponse response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            HttpEntity entity = response.getEntity();

            // The error body is read before throwing so HttpException carries the server's reply
            // for logging.
            if (statusCode != HttpStatus.SC_OK) {
                String doc = EntityUtils.toString(entity, "UTF-8");
                throw new HttpException(statusCode, doc);
            }
            Reader in = new InputStreamReader(response.getEntity().getContent(),
                    "UTF-8");
            // Parsing streams straight from the connection, so it must finish before the finally
            // block shuts the connection manager down.
            parseResponse(in, xmlHander);

        } catch (HttpException e) {

            Log.e("App_uHub", "httpException for url:" + url, e);
            throw e;
        } catch (ClientProtocolException e) {

            Log.e("App_uHub", "Exception for url:" + url, e);
            throw new NetworkException(e);
        } catch (IOException e) {

            Log.e("App_uHub", "Exception for url:" + url, e);
            throw new NetworkException(e);
        } catch (XMLParserException ex) {
            Log.e("App_uHub", "Exception for url:" + url, ex);
            throw ex;
        } finally {
            client.getConnectionManager().shutdown();
        }
    }

    /**
     * Downloads the 1920-size picture with HttpURLConnection and reports progress to handler as
     * message 2121, whose obj is [itemId, fraction done]. IOExceptions are only printed, so the
     * caller gets null if the failure happened before the buffer was allocated, otherwise the
     * buffer as it stood.
     */
    public byte[] downloadBigPicWithProgress(String thumnailPath, final Handler handler, long size, String itemId) {
        HttpURLConnection urlConn = null;
        InputStream is = null;
        int length = new Long(size).intValue();
        int len = 4096;
        int n = 0;
        int offset = 0;
        byte[] result = null;
        long startTime = 0;
        long endTime = 0;
        long interval = 30;
        // sid and channel go in the query string; thumnailPath must already carry a query part
        // because the suffix starts with '&'.
        String url = thumnailPath + "&s=1920" + "&sid=" + sid
                + "&channel=" + channel;
        try {
            URL Url = new URL(url);
            urlConn = (HttpURLConnection) Url.openConnection();
            is = urlConn.getInputStream();
            length = urlConn.getContentLength();
            startTime = System.currentTimeMillis();
            // The content length read just above is replaced by ArrayUtil.size, which sets the
            // initial buffer size and the divisor for progress fractions.
            length = ArrayUtil.size;
            result = new byte[length];

            byte[] data = new byte[len];
            Object[] obj = new Object[2];
            obj[0] = itemId;

            while (true) {
                n = is.read(data);
                if (n == -1) {
                    break;
                }
                // result is reassigned from appendArray on every read, with offset counting the
                // total bytes received so far.
                result = ArrayUtil.appendArray(data, result, offset, n);
                offset += n;

                endTime = System.currentTimeMillis();
                // report progress at most once per interval
                if ((endTime - startTime) >= interval) {
                    Message msg = new Message();
                    startTime = endTime;
                    msg.what = 2121;
                    // Progress is sent at most once every 30 ms; for example, 4096 bytes read with
                    // length 16384 gives 0.25 in obj[1].
                    obj[1] = offset / new Double(length);
                    msg.obj = obj;

                    handler.sendMessage(msg);
                }

            }
            // finishRead is given the exact byte count read so the returned array reflects offset
            // rather than the buffer's allocated size.
            result = ArrayUtil.finishRead(result, offset);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Fetches any binary resource with a POST and returns the whole body in memory. Transport
     * errors and OutOfMemoryError are rethrown as NetworkException; a non-200 status throws
     * HttpException carrying the url.
     */
    public byte[] downloadBinary(String url) {
        HttpClient client = getHttpClient();

        HttpPost httpPost = new HttpPost(url);
        try {
            HttpResponse response = client.execute(httpPost);

            HttpEntity entity = response.getEntity();
            int statusCode = response.getStatusLine().getStatusCode();

            // The body is fully read even on error statuses, before the status check.
            byte[] returndata = EntityUtils.toByteArray(entity);
            if (statusCode != HttpStatus.SC_OK) {
                throw new HttpException(statusCode, "url:" + url);
            }

            return returndata;

        } catch (ClientProtocolException e) {
            Log.e("App_uHub", "Exception for url:" + url, e);
            throw new NetworkException(e);
        } catch (IOException e) {
            Log.e("App_uHub", "Exception for url:" + url, e);
            throw new NetworkException(e);
        } catch (OutOfMemoryError e) {

            // Catching OutOfMemoryError turns a body too large for the heap into a
            // NetworkException the callers already handle.
            Log.e("App_uHub", "Exception for url:" + url, e);
            throw new NetworkException(e);
        }
    }

    /**
     * These helpers differ only in the "s" size and optional "square=true" flag appended to the
     * path; each path must already contain a '?' query since the suffixes start with '&'.
     */
    public byte[] downloadThumbnailMovie(String thumnailPath) {
        return downloadBinary(thumnailPath + "&s=120" + "&sid=" + sid
                + "&channel=" + channel);
    }

    public byte[] downloadThumbnail(String thumnailPath) {
        return downloadBinary(thumnailPath + "&s=75&square=true" + "&sid=" + sid
                + "&channel=" + channel);
    }

    public byte[] downloadThumbnailAlbum(String thumnailPath) {
        return downloadBinary(thumnailPath + "&s=90&square=true" + "&sid=" + sid
                + "&channel=" + channel);
    }

    public byte[] downloadThumbnailTracks(String thumnailPath) {
        return downloadBinary(thumnailPath + "&s=50&square=true" + "&sid=" + sid
                + "&channel=" + channel);
    }

    /**
     * size is concatenated as given, so any string the server accepts works, for example "240".
     */
    public byte[] downloadThumbnail(String thumnailPath, String size) {
        return downloadBinary(thumnailPath + "&s=" + size + "&square=true"
                + "&sid=" + sid + "&channel=" + channel);
    }

    public byte[] downloadBigPic(String thumnailPath, String size) {
        return downloadBinary(thumnailPath + "&s=" + size + "&sid=" + sid
                + "&channel=" + channel);
    }

    public byte[] downloadBigPic(String thumnailPath) {
        return downloadBinary(thumnailPath + "&s=1920" + "&sid=" + sid
                + "&channel=" + channel);
    }

    /**
     * Builds the same URL as downloadBigPic(String) without fetching it, for callers that load the
     * image themselves.
     */
    public String getUrl(String thumnailPath) {
        return thumnailPath + "&s=1920" + "&sid=" + sid
                + "&channel=" + channel;
    }

    public String getUrl(String thumnailPath, int size) {
        return thumnailPath + "&s=" + size + "&sid=" + sid
                + "&channel=" + channel;
    }

    public byte[] downloadFile(String filePath) {
        return downloadBinary(genDownloadPath(filePath));
    }

    /**
     * Adds session and channel to a server-supplied file path; used by downloadFile and usable
     * directly as a download URL.
     */
    public String genDownloadPath(String filePath) {
        Log.d("SpaceService", "filePath" + filePath);
        return filePath + "&sid=" + sid + "&channel=" + channel;
    }

    /**
     * Only the sid is appended here, with no channel, unlike the other path builders.
     */
    public String genVideoStreamPath(String path) {
        return path + "&sid=" + sid;
    }

    /**
     * Uploads one part of a file. A 401 status or a BusinessException whose parsed result code is
     * 50021 triggers one login and a single resend; errors from the resend propagate. Other
     * HttpExceptions and BusinessExceptions are rethrown unchanged.
     */
    public Response uploadFile(String filename,
                               String path,
                               long filesize,
                               String orgpath,
                               int partno,
                               int totalPart,
                               long partOffset,
                               long partSize,
                               UploadProgressCallback callback
    ) throws BusinessException {
        ResponseContext<Response> respCtx = new ResponseContext<Response>(
                new Response());
        RootElement.Handler xmlHander = ResponseXMLHandlerCreator.instance
                .getHandler(respCtx);

        Response resp = null;
        boolean retry = false;
        try {
            sendUploadRequest(xmlHander, filename, path, filesize,
                    orgpath, partno, totalPart, partOffset, partSize, callback);
            resp = ((ResponseContext<Response>) xmlHander.ctx).resp;
        } catch (HttpException ex) {
            // retry leaves resp null, but the later check short-circuits on retry before resp is
            // dereferenced.
            if (ex.httpStatusCode == 401) {
                retry = true;
            } else {
                throw ex;
            }
        } catch (BusinessException ex) {
            Response failed = respCtx.resp;
            // respCtx still holds what sendUploadRequest parsed before it threw, which is how the
            // result code is read from the exception path.
            if (failed.actionresult != null && failed.actionresult.resultcode == 50021) {
                retry = true;
            } else {
                throw ex;
            }
        }
        if (retry || (resp.actionresult.resultcode == 50021)) {
            login(username, pwd);
            // The same handler and context are reused for the second attempt, so the context is
            // reset before the resend parses into it.
            respCtx.reset();
            resp = sendUploadRequest(xmlHander, filename, path, filesize,
                    orgpath, partno, totalPart, partOffset, partSize, callback);
        }
        return resp;
    }

    /**
     * Sends one multipart POST carrying partSize bytes of the local file plus part metadata. The
     * session travels as the "spacesid" cookie rather than a parameter. The file is closed on
     * every path, and any nonzero result code in the reply is raised as BusinessException.
     */
    private Response sendUploadRequest(RootElement.Handler xmlHander,
                                       String filename,
                                       String path,
                                       long filesize,
                                       String orgpath,
                                       int partno,
                                       int totalPart,
                                       long partOffset,
                                       long partSize,
                                       UploadProgressCallback callback

    ) throws BusinessException {
        // Port 443 when IS_HTTPS is set, otherwise 80, matching the host chosen in API_PURE_HOST.
        HttpMultipartClient mc = new HttpMultipartClient(API_PURE_HOST, API_BASE_PATH, Constants.IS_HTTPS ? HTTPS_PORT : 80);

        RandomAccessFile file = null;
        File f = new File(orgpath);
        try {
            file = new RandomAccessFile(f, "r");
            // The file pointer is placed at partOffset - 1 before addFile reads partSize bytes
            // from it.
            file.seek(partOffset - 1);
            mc.addFile(filename, file, partSize);
        } catch (FileNotFoundException e) {
            Log.e("App_uHub", "file not found:" + f.getAbsolutePath(), e);
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ex) {

                }
            }
            // File errors are turned into BusinessException with the upload-IO code so callers see
            // one exception type for local and server failures.
            throw new BusinessException(BusinessException.RESULT_CODE_UPLOAD_FILE_IO_EXCEPTION,
                    "file not found:" + f.getAbsolutePath() + f.getName());
        } catch (IOException e) {
            Log.e("App_uHub", "ACCESS FILE ERROR:" + f.getAbsolutePath(), e);
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ex) {

                }
            }
            throw new BusinessException(BusinessException.RESULT_CODE_UPLOAD_FILE_IO_EXCEPTION,
                    "ACCESS FILE ERROR:" + f.getAbsolutePath() + f.getName());
        }

        mc.addField("act", "uploaditem");
        mc.addField("path", path);
        mc.addField("filename", filename);
        mc.addField("channel", channel);

        // The server receives the local path prefixed with "Android:".
        mc.addField("orgpath", "Android:" + orgpath);
        mc.addField("filesize", String.valueOf(filesize));
        mc.addField("partno", String.valueOf(partno));
        mc.addField("totalpart", String.valueOf(totalPart));
        mc.addField("partoffset", String.valueOf(partOffset));
        mc.addField("partsize", String.valueOf(partSize));
        mc.setRequestMethod("POST");

        mc.addCookie("spacesid", sid);

        Response resp;
        try {
            mc.send();
            int statusCode = mc.getResponseCode();
            String doc = mc.getResponseBody();
            // A non-200 status carries the raw body in HttpException; the catch below logs it and
            // rethrows so uploadFile can test for 401.
            if (statusCode != HttpStatus.SC_OK) {
                throw new HttpException(statusCode, doc);
            }
            parseResponse(doc, xmlHander);

            resp = ((ResponseContext<Response>) xmlHander.ctx).resp;
            // Result code 0 is the only success here; everything else becomes BusinessException
            // with the server's message.
            if (resp.actionresult.resultcode != 0) {
                throw new BusinessException(resp.actionresult.resultcode,
                        resp.actionresult.message);
            }

        } catch (HttpException e) {

            Log.e("App_uHub", "httpException for url:" + BASE_URL, e);
            throw e;
        } catch (IOException e) {

            Log.e("App_uHub", "Exception for url:" + BASE_URL, e);
            throw new NetworkException(e);
        } catch (XMLParserException ex) {
            Log.e("App_uHub", "Exception for url:" + BASE_URL, ex);
            throw ex;
        } finally {
            // Closing in finally covers success, HTTP errors, IO errors, parse errors and the
            // BusinessException thrown above.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ex) {

                }
            }
        }
        return resp;
    }

    /**
     * Any parser failure, including IO from the reader, is wrapped in XMLParserException without
     * the document text, since a stream cannot be replayed.
     */
    private void parseResponse(Reader doc, ContentHandler xmlHandler)
            throws XMLParserException {
        try {
            Xml.parse(doc, xmlHandler);
        } catch (Exception ex) {

            throw new XMLParserException(ex);
        }

    }

    /**
     * The String variant keeps the full document in the exception so the unparsable reply can be
     * logged.
     */
    private void parseResponse(String doc, ContentHandler xmlHandler)
            throws XMLParserException {
        try {
            Xml.parse(new StringReader(doc), xmlHandler);
        } catch (Exception ex) {

            throw new XMLParserException(doc, ex);
        }

    }

    /**
     * Keys at even indexes must be Strings or a RuntimeException names the index; values are
     * turned into text with String.valueOf, so null becomes "null". An odd-length list fails on
     * get(i + 1). An empty list yields "".
     */
    private String buildQueryString(boolean containsQuryString,
                                    List<Object> params) {
        StringBuffer query = new StringBuffer();
        if (params.size() > 0) {
            if (containsQuryString) {
                query.append("&");
            } else {
                query.append("?");
            }
            for (int i = 0; i < params.size(); i += 2) {
                if (params.get(i) instanceof String) {
                    String key = (String) params.get(i);
                    query.append(key);
                    query.append("=");
                } else {
                    throw new RuntimeException(
                            "Odd numbered parameters must be of type String at:"
                                    + i);

                }
                // Only values are URL-encoded; keys are appended as given.
                query.append(encodeParameter(String.valueOf(params.get(i + 1))));
                query.append("&");
            }
            // Removes the '&' added after the last pair.
            if (query.charAt(query.length() - 1) == '&') {
                query.deleteCharAt(query.length() - 1);

            }
        }
        return query.toString();
    }

    /**
     * Form encoding: a space becomes '+' and non-ASCII characters become UTF-8 percent escapes.
     */
    protected String encodeParameter(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Same pairing rule as buildQueryString, but no encoding is done here because
     * UrlEncodedFormEntity encodes the pairs.
     */
    protected List<NameValuePair> buildNameValuePairList(List<Object> params) {
        List<NameValuePair> nvpairs = new ArrayList<NameValuePair>();

        for (int i = 0; i < params.size(); i += 2) {
            if (!(params.get(i) instanceof String)) {

                throw new RuntimeException(
                        "Odd numbered parameters must be of type String");
            }
            nvpairs.add(new BasicNameValuePair(params.get(i).toString(), String
                    .valueOf(params.get(i + 1))));
        }
        return nvpairs;

    }

    /**
     * Authenticates with a POST and, on success, stores sid, user and the credentials and persists
     * sid and user. Failures are mapped by result code: 50002 to AccountNotActivatedException
     * (after remembering the username), 50004 to NotRegisteredException, and anything else to
     * UsernamePasswordNotCorrectException.
     */
    public void login(String username, String pwd) throws NetworkException,
            HttpException, UsernamePasswordNotCorrectException,
            AccountNotActivatedException, NotRegisteredException {

        Log.d("SpaceService", "username=" + username);

        ResponseContext<LoginResponse> respCtx = new ResponseContext<LoginResponse>(
                new LoginResponse());

        @SuppressWarnings("unchecked")
        RootElement.Handler h = (RootElement.Handler) LoginResponseXmlHandlerCreator.instance.root
                .getContentHandler();
        // The handler is a shared instance from the creator's root, so its ctx is rebound on each
        // call and respCtx holds only this call's reply.
        h.ctx = respCtx;

        // a "@uat" suffix switches to the test host
        if (username.endsWith("@uat")) {

            // This switches the static host fields to the non-HTTPS host for the rest of the
            // process, affecting every later request and upload.
            Constants.IS_HTTPS = false;
            username = username.replace("@uat", "");
            API_PURE_HOST = Constants.IS_HTTPS ? API_UHUB_HOST : API_SPACE_HOST;
            API_HOST = Constants.IS_HTTPS ? HTTPS + API_PURE_HOST : HTTP + API_PURE_HOST;
            BASE_URL = API_HOST + API_BASE_PATH;
        }

        if (!username.matches("^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w{2,3}){1,3})$")) {

            username += "@mail.example";
        }
        sendRequest(h, METHOD_POST, BASE_URL, Arrays.asList("channel",
                channel, "act", "authen", "email",
                username, "password", pwd));


        // Success needs both a success result and a non-blank session id; a success flag without a
        // session falls through to the error mapping.
        if (respCtx.resp.actionresult.isSuccess()
                && StringUtils.isNotBlank(respCtx.resp.session.id)) {
            sid = respCtx.resp.session.id;
            user = respCtx.resp.user;

            this.username = username;
            this.pwd = pwd;
            saveUserInfo();

        } else {
            if (respCtx.resp.actionresult.resultcode == 50002) {
                this.username = username;
                throw new AccountNotActivatedException(
                        respCtx.resp.actionresult.resultcode,
                        respCtx.resp.actionresult.message);
            }
            if (respCtx.resp.actionresult.resultcode == 50004) {
                throw new NotRegisteredException(
                        respCtx.resp.actionresult.resultcode,
                        respCtx.resp.actionresult.message);
            }
            throw new UsernamePasswordNotCorrectException(
                    respCtx.resp.actionresult.resultcode,
                    respCtx.resp.actionresult.message);
        }
    }

    /**
     * Fetches one marketing message for a category without a session id; a failed result is raised
     * as FetchMarketingMessageException with the server's code and message.
     */
    public MarketMessage checkMarketingMessage(String msgCategory)
            throws NetworkException, HttpException,
            FetchMarketingMessageException {

        ResponseContext<MarketMessageResponse> respCtx = new ResponseContext<MarketMessageResponse>(
                new MarketMessageResponse());

        @SuppressWarnings("unchecked")
        RootElement.Handler h = (RootElement.Handler) MarketMessageResponseXmlHandlerCreator
                .instance.root.getContentHandler();
        h.ctx = respCtx;
        sendRequest(h, METHOD_POST, BASE_URL, Arrays
                .asList("channel", channel, "act",
                        "marketingmessage",
                        "category", msgCategory));
        if (respCtx.resp.actionresult.isSuccess()) {
            return respCtx.resp.marketMessage;
        } else {
            throw new FetchMarketingMessageException(
                    respCtx.resp.actionresult.resultcode,
                    respCtx.resp.actionresult.message);

        }

    }


    /**
     * Writes sid then user to a private file, replacing earlier contents; loadUserInfo must read
     * them back in the same order. Errors, including a null ctx, are only logged.
     */
    private void saveUserInfo() {
        try {
            ObjectOutputStream oos = new ObjectOutputStream(ctx.openFileOutput(
                    USER_INFO_FILE, 0));
            oos.writeObject(sid);
            oos.writeObject(user);
            oos.close();
        } catch (Exception e) {
            Log.w("App_uHub", "saveUserInfo error", e);

        }

    }


    /**
     * Restores credentials from SharedPreferences and sid and user from the serialized file. If
     * the file is missing, username and pwd are still updated while sid and user keep their
     * previous values.
     */
    public void loadUserInfo() {
        try {
            SharedPreferences sp = ctx.getSharedPreferences("com.obmemex.android.uhub", 0);
            this.username = sp.getString("username", "");
            this.pwd = sp.getString("password", "");
            ObjectInputStream ois = new ObjectInputStream(ctx.openFileInput(USER_INFO_FILE));

            sid = (String) ois.readObject();
            user = (User) ois.readObject();
            ois.close();
        } catch (Exception e) {
            Log.w("App_uHub", "loadUserInfo error", e);

        }
    }

    /**
     * Serializes the current userMetaData, even if null, into its own private file;
     * fetchUserSummary calls this after each refresh.
     */
    public void saveUserMetaData() {
        try {

            FileOutputStream file = ctx.openFileOutput(USER_META_DATA_FILE, 0);
            ObjectOutputStream oos = new ObjectOutputStream(file);
            oos.writeObject(userMetaData);
            oos.close();
        } catch (Exception e) {
            Log.w("App_uHub", "saveUserMetaData error", e);

        }
    }


    /**
     * On any failure userMetaData keeps its previous value and the error is only logged.
     */
    public void loadUserMetaData() {
        try {

            ObjectInputStream ois = new ObjectInputStream(ctx.openFileInput(USER_META_DATA_FILE));

            userMetaData = (UserMetaData) ois.readObject();
            ois.close();
        } catch (Exception e) {
            Log.w("App_uHub", "loadUserMetaData error", e);

        }
    }

    /**
     * Appends "sid" and "channel" pairs to the caller's list, so the list is changed and the pairs
     * would be added again if it were reused. A 401 or result code 50021 triggers one login and a
     * resend with the new sid; failures from login propagate.
     */
    public void sendRequestWithSid(RootElement.Handler xmlHander, String method,
                                   String url, ArrayList<Object> params)
            throws UsernamePasswordNotCorrectException,
            AccountNotActivatedException, NotRegisteredException {

        params.add("sid");
        params.add(sid);
        params.add("channel");
        params.add(channel);
        boolean retry = false;
        try {
            sendRequest(xmlHander, method, url, params);
        } catch (HttpException ex) {
            if (ex.httpStatusCode == 401) {
                retry = true;
            } else {
                throw ex;
            }
        }

        // The handler's context must hold a Response subtype, because the result code is read from
        // it after the first attempt.
        ResponseContext<?> respCtx = (ResponseContext<?>) xmlHander.ctx;

        Response resp = (Response) respCtx.resp;

        if (retry || (resp.actionresult.resultcode == 50021)) {
            login(username, pwd);// relogin
            respCtx.reset();
            // replace the sid value with the new session id
            params.set((params.size() - 3), sid);
            // The set above writes index size - 3: for ["act","spacelist"] plus the four appended
            // entries the size is 6 and index 3 holds the sid value, so the retry sends the new
            // session without growing the list.
            sendRequest(xmlHander, method, url, params);
        }
    }

    /**
     * Adds result-code checking on top of sendRequestWithSid. Codes 0, -1, 50201, 50204, 50205,
     * 50222 and 50701 pass through silently for callers to inspect. 50002 and 50004 get their
     * specific exceptions, and any other code becomes BusinessException.
     */
    public void sendRequestWithSidThrowBussinessExceptonOnFailed(
            RootElement.Handler xmlHander, String method, String url,
            ArrayList<Object> params) throws BusinessException {

        sendRequestWithSid(xmlHander, method, url, params);

        ResponseContext<?> respCtx = (ResponseContext<?>) xmlHander.ctx;

        Response resp = (Response) respCtx.resp;
        LogCat.d("resultcode = " + resp.actionresult.resultcode);
        LogCat.d("resultcode message = " + resp.actionresult.message);
        if (resp.actionresult.resultcode != 0
                && resp.actionresult.resultcode != 50201
                && resp.actionresult.resultcode != -1
                && resp.actionresult.resultcode != 50204
                && resp.actionresult.resultcode != 50222
                && resp.actionresult.resultcode != 50701
                && resp.actionresult.resultcode != 50205) {
            if (resp.actionresult.resultcode == 50002) {
                throw new AccountNotActivatedException(
                        resp.actionresult.resultcode, resp.actionresult.message);
            } else if (resp.actionresult.resultcode == 50004) {
                throw new NotRegisteredException(resp.actionresult.resultcode, resp.actionresult.message);
            } else {
                throw new BusinessException(resp.actionresult.resultcode, resp.actionresult.message);
            }
        }

    }


    /**
     * Sends a session-authenticated update and returns the result code. Because of the
     * pass-through list, the returned value can be nonzero (for example 50201) without an
     * exception.
     */
    public int sendUpdateAction(ArrayList<Object> params)
            throws BusinessException {
        ResponseContext<Response> respCtx = new ResponseContext<Response>(
                new Response());
        RootElement.Handler h = ResponseXMLHandlerCreator.instance
                .getHandler(respCtx);

        sendRequestWithSidThrowBussinessExceptonOnFailed(h, METHOD_POST,
                BASE_URL, params);
        return respCtx.resp.actionresult.resultcode;
    }

    /**
     * Same request path as sendUpdateAction; updateItemName goes through this one.
     */
    public int sendUpdateNameAction(ArrayList<Object> params)
            throws BusinessException {
        ResponseContext<Response> respCtx = new ResponseContext<Response>(
                new Response());
        RootElement.Handler h = ResponseXMLHandlerCreator.instance
                .getHandler(respCtx);

        sendRequestWithSidThrowBussinessExceptonOnFailed(h, METHOD_POST,
                BASE_URL, params);
        return respCtx.resp.actionresult.resultcode;
    }


    public ItemListResponse fetchList(ArrayList<Object> params)
            throws BusinessException {

        ResponseContext<ItemListResponse> respCtx = new ResponseContext<ItemListResponse>(
                new ItemListResponse());

        // Index 1 is read as the action name, so params must start with "act" followed by its
        // value; that value selects which list parser handles the reply.
        String act = (String) params.get(1);

        RootElement.Handler h = ItemListResponseXmlHandlerCreator.getInstance(
                act).getHandler(respCtx);

        sendRequestWithSidThrowBussinessExceptonOnFailed(h, METHOD_POST,
                BASE_URL, params);

        return respCtx.resp;
    }

    /**
     * Besides returning the summary, this replaces the cached userMetaData, user and userclass and
     * persists the metadata, so later calls see the refreshed values.
     */
    public UserSummaryResponse fetchUserSummary() throws BusinessException {
        ResponseContext<UserSummaryResponse> respCtx = new ResponseContext<UserSummaryResponse>(
                new UserSummaryResponse());

        RootElement.Handler h = UserSummaryResponseXmlHandlerCreator.instance.getHandler(
                respCtx);

        ArrayList<Object> params = new ArrayList<Object>();

        params.add("act");
        params.add("usersummary");

        sendRequestWithSidThrowBussinessExceptonOnFailed(h, METHOD_POST,
                BASE_URL, params);

        userMetaData = respCtx.resp.usermetadata;
        user = respCtx.resp.user;
        saveUserMetaData();

        userclass = respCtx.resp.userclass;

        return respCtx.resp;
    }


    /**
     * Sends act=spacelist and returns the parsed space list; session handling and result-code
     * checks come from the shared request path.
     */
    public SpaceListResponse fetchSpaceList() throws BusinessException {
        ResponseContext<SpaceListResponse> respCtx = new ResponseContext<SpaceListResponse>(
                new SpaceListResponse());
        ArrayList<Object> params = new ArrayList<Object>();

        String act = "spacelist";

        params.add("act");
        params.add(act);

        RootElement.Handler h = SpaceListResponseXmlHandlerCreator.instance.getHandler(
                respCtx);

        sendRequestWithSidThrowBussinessExceptonOnFailed(h, METHOD_POST,
                BASE_URL, params);
        return respCtx.resp;
    }

    /**
     * Removes a space by id; the result code is discarded, so only codes outside the pass-through
     * list surface, as exceptions.
     */
    public void removeSettingPC(String id)
            throws BusinessException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add("act");
        params.add("deletespace");
        params.add("spaceid");
        params.add(id);
        sendUpdateAction(params);
    }

    /**
     * Renames an item through updateitem and discards the result code, unlike updateItemName.
     */
    public void updateMovieName(String path, String name)
            throws BusinessException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add("act");
        params.add("updateitem");
        params.add("path");
        params.add(path);
        params.add("name");
        params.add(name);

        sendUpdateAction(params);
    }

    /**
     * Returns the raw result code, which may be a pass-through nonzero code rather than 0.
     */
    public int createFolder(String path)
            throws BusinessException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add("act");
        params.add("createfolder");
        params.add("path");
        params.add(path);

        return sendUpdateAction(params);
    }

    /**
     * Each field is sent as given; a null value is sent as the text "null" because of
     * String.valueOf.
     */
    public void updateSongInfo(String path, String title, String album,
                               String artist, String genre) throws BusinessException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add("act");
        params.add("updateaudio");
        params.add("path");
        params.add(path);
        params.add("title");
        params.add(title);
        params.add("album");
        params.add(album);
        params.add("artist");
        params.add(artist);
        params.add("genre");
        params.add(genre);

        sendUpdateAction(params);
    }

    public int updateItemName(String path, String name)
            throws BusinessException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add("act");
        params.add("updateitem");
        params.add("path");
        params.add(path);
        params.add("name");
        params.add(name);

        return sendUpdateNameAction(params);
    }

    /**
     * Returns the server's result code for the profile update; null fields are sent as "null".
     */
    public int updateUserInfo(String firstname, String lastname,
                              String nickname, String phone) throws BusinessException {
        ArrayList<Object> params = new ArrayList<Object>();
        params.add("act");
        params.add("updateuser");
        params.add("firstname");
        params.add(firstname);
        params.add("lastname");
        params.add(lastname);
        params.add("nickname");
        params.add(nickname);
        params.add("phone");
        params.add(phone);

        return sendUpdateAction(params);
    }


    public void deleteFile(String path) throws NetworkException,
            HttpException, BusinessException {

        ArrayList<Object> params = new ArrayList<Object>();
        params.add("act");
        params.add("deleteitem");
        params.add("path");
        params.add(path);
        int resultCode = sendUpdateAction(params);
        // sendUpdateAction already throws for unlisted codes; this catches the pass-through ones,
        // so for example -1 or 50201 ends as DeleteFailedException.
        if (resultCode != 0) {
            throw new DeleteFailedException(resultCode, "Failed to delete");
        }

    }

    /**
     * Whole-file upload with the same single relogin-and-resend rule as the part upload: HTTP 401
     * or parsed result code 50021.
     */
    public Response uploadFile(String filename,
                               String path,
                               long filesize,
                               String orgpath,
                               Context context
    ) throws BusinessException {
        ResponseContext<Response> respCtx = new ResponseContext<Response>(
                new Response());
        RootElement.Handler xmlHander = ResponseXMLHandlerCreator.instance
                .getHandler(respCtx);

        Response resp = null;
        boolean retry = false;
        try {
            sendUploadRequest(xmlHander, filename, path, filesize,
                    orgpath, context);
            resp = ((ResponseContext<Response>) xmlHander.ctx).resp;
        } catch (HttpException ex) {
            if (ex.httpStatusCode == 401) {
                retry = true;
            } else {
                throw ex;
            }
        } catch (BusinessException ex) {
            Response failed = respCtx.resp;
            if (failed.actionresult != null && failed.actionresult.resultcode == 50021) {
                retry = true;
            } else {
                throw ex;
            }
        }
        if (retry || (resp.actionresult.resultcode == 50021)) {
            login(username, pwd);
            respCtx.reset();
            resp = sendUploadRequest(xmlHander, filename, path, filesize,
                    orgpath, context);
        }
        return resp;
    }

    /**
     * Sends the entire file in one multipart POST using filesize as the byte count. It passes the
     * Android Context and original path to the client, and omits the part fields that the chunked
     * variant sends.
     */
    private Response sendUploadRequest(RootElement.Handler xmlHander,
                                       String filename,
                                       String path,
                                       long filesize,
                                       String orgpath,
                                       Context context

    ) throws BusinessException {
        // Unlike the chunked variant, this client gets the Context, and setOrgPath gives it the
        // local path as well.
        HttpMultipartClient mc = new HttpMultipartClient(API_PURE_HOST, API_BASE_PATH, Constants.IS_HTTPS ? HTTPS_PORT : 80, context);

        RandomAccessFile file = null;
        mc.setOrgPath(orgpath);
        File f = new File(orgpath);
        try {
            file = new RandomAccessFile(f, "r");
            mc.addFile(filename, file, filesize);
        } catch (FileNotFoundException e) {
            Log.e("App_uHub", "file not found:" + f.getAbsolutePath(), e);
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ex) {

                }
            }
            throw new BusinessException(BusinessException.RESULT_CODE_UPLOAD_FILE_IO_EXCEPTION,
                    "file not found:" + f.getAbsolutePath() + f.getName());
        } catch (IOException e) {
            Log.e("App_uHub", "ACCESS FILE ERROR:" + f.getAbsolutePath(), e);
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ex) {

                }
            }
            throw new BusinessException(BusinessException.RESULT_CODE_UPLOAD_FILE_IO_EXCEPTION,
                    "ACCESS FILE ERROR:" + f.getAbsolutePath() + f.getName());
        }

        mc.addField("act", "uploaditem");
        mc.addField("path", path);
        mc.addField("filename", filename);
        mc.addField("channel", channel);
        mc.setRequestMethod("POST");

        // The session goes in the "spacesid" cookie, so it is read from sid at send time and picks
        // up a new session after the relogin in uploadFile.
        mc.addCookie("spacesid", sid);
        Response resp;
        try {

            mc.send();
            int statusCode = mc.getResponseCode();
            String doc = mc.getResponseBody();
            if (statusCode != HttpStatus.SC_OK) {
                throw new HttpException(statusCode, doc);
            }
            parseResponse(doc, xmlHander);

            resp = ((ResponseContext<Response>) xmlHander.ctx).resp;
            if (resp.actionresult.resultcode != 0) {
                throw new BusinessException(resp.actionresult.resultcode,
                        resp.actionresult.message);
            }

        } catch (HttpException e) {

            Log.e("App_uHub", "httpException for url:" + BASE_URL, e);
            throw e;
        } catch (IOException e) {

            Log.e("App_uHub", "Exception for url:" + BASE_URL, e);
            throw new NetworkException(e);
        } catch (XMLParserException ex) {
            Log.e("App_uHub", "Exception for url:" + BASE_URL, ex);
            throw ex;
        } finally {
            if (file != null) {
                try {
                    file.close();
                } catch (IOException ex) {

                }
            }
        }
        return resp;
    }

    /**
     * Reports the client version and returns the server's message text. Authentication failures
     * raised during a relogin are only printed, and the message is still read from whatever the
     * context holds.
     */
    public String sendVersionRequest(String version) {
        ResponseContext<VersionResponse> respCtx = new ResponseContext<VersionResponse>(
                new VersionResponse());
        @SuppressWarnings("unchecked")
        RootElement.Handler h = (RootElement.Handler) VersionResponseXmlHandlerCreator.instance.root
                .getContentHandler();
        h.ctx = respCtx;
        ArrayList<Object> param = new ArrayList<Object>();
        param.add("channel");
        param.add(channel);
        param.add("act");
        param.add("sendclientversion");
        param.add("version");
        param.add(version);
        try {
            sendRequestWithSid(h, METHOD_POST, BASE_URL, param);
        } catch (UsernamePasswordNotCorrectException e) {
            e.printStackTrace();
        } catch (AccountNotActivatedException e) {
            e.printStackTrace();
        } catch (NotRegisteredException e) {
            e.printStackTrace();
        }

        // If the request failed before parsing, this returns whatever message the fresh
        // VersionResponse started with.
        return respCtx.resp.actionresult.message;
    }

}
