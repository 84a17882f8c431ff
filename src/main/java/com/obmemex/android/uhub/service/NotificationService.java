/*
 * Sends the device IMEI as a form POST to one of two notification endpoints and reads the XML
 * reply into a NotificationServerResponse. Each public call creates a new ResponseContext and
 * assigns it to the one handler shared through NotificationResponseXmlHandlerCreator.
 * sendPOSTRequestHttpClient then posts, parses the reply into that context, and shuts the client
 * down. The caller checks isSuccess on the filled response. Transport errors are only logged, so
 * the caller then inspects a response that no listener has written to, while malformed XML is
 * thrown as XMLParserException.
 */
package com.obmemex.android.uhub.service;

import android.util.Log;
import android.util.Xml;

import com.obmemex.android.common.xml.RootElement;
import com.obmemex.android.uhub.model.NotificationServerResponse;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.xml.sax.SAXException;

public class NotificationService {

	/**
	 * Used in milliseconds for both the connect timeout and the socket read timeout, so each is
	 * limited to one second.
	 */
	private static final int CONNECTION_TIMEOUT = 1000;
	public static boolean IS_DBEUG = false;
	
	/**
	 * Endpoint used by getNotificationMessage. USERREGISTER_URL is used by sendRegisterUser.
	 */
	private static final String NOTIFICATIONMESSAGE_URL =  "https://notify.example/uHub/uHub/AndroidPollPromotionMsg.php";
	private static final String USERREGISTER_URL="https://notify.example/uHub/uHub/UserRegister.php";
	
	protected NotificationService() {
	}

	/**
	 * Holder is initialised on the first call, which creates the single instance at that point.
	 */
	public static NotificationService getInstance() {
		return Holder.instance;
	}
	
    /**
     * Returns true only when the parsed response reports success. Network failures are logged
     * inside sendPOSTRequestHttpClient rather than thrown, so they reach this method only through
     * the unfilled response.
     */
    public boolean sendRegisterUser(String imei)
    {
		   boolean isSuccess = false;
		   
		   Log.d("SpaceService", "imei="+imei);

			final ResponseContext<NotificationServerResponse> respCtx = new ResponseContext<NotificationServerResponse>(
					new NotificationServerResponse());
			// The handler belongs to the shared static tree, so every call in the process reuses
			// the same object.
			RootElement.Handler h = (RootElement.Handler) NotificationResponseXmlHandlerCreator.instance.root
					.getContentHandler();

			// Must be set before the POST, because the listeners write into whatever ctx the
			// handler holds during parsing.
			h.ctx = respCtx;
	
			Map<String, String> map = new HashMap<String, String>();
			map.put("IMEI", imei);

   			// Blocks until the reply has been parsed or the request has failed. It must run off
   			// the main thread on Android.
   			sendPOSTRequestHttpClient(USERREGISTER_URL, map, h);
   			Log.d("TAG", String.valueOf(respCtx.resp.resultcode));
   			
			if (respCtx.resp.isSuccess()) 
			{
				isSuccess = true;
			} 
			else 
			{
				
				String resultCode = respCtx.resp.resultcode;
				
				// known failure codes are recognised but not handled
				if ("0x10".equalsIgnoreCase(resultCode))
				{
					
				} 
				else if ("0x5".equalsIgnoreCase(resultCode))
				{
			
				} 
				else if ("0x0".equalsIgnoreCase(resultCode))
				{
					
				} 
				else if ("0x9".equalsIgnoreCase(resultCode))
				{
				
				} 
				else if ("0x6".equalsIgnoreCase(resultCode))
				{
					
				} 
				else if ("0x8".equalsIgnoreCase(resultCode))
				{
			
				} 
				else if ("0x4".equalsIgnoreCase(resultCode))
				{
				
				} 
				else if ("0x7".equalsIgnoreCase(resultCode))
				{
				
				} 
				else if ("0x2".equalsIgnoreCase(resultCode))
				{
					
				} 
				else if ("0x3".equalsIgnoreCase(resultCode))
				{
					
				} 
				else if ("0x1".equalsIgnoreCase(resultCode))
				{
					
				}

				
			}
   			
   			return isSuccess;
    }

    
	/**
	 * Returns the server's message on success and null otherwise.
	 */
	public String getNotificationMessage(String imei) {
		String requestMsg=null;
		
		final ResponseContext<NotificationServerResponse> respCtx = new ResponseContext<NotificationServerResponse>(
				new NotificationServerResponse());
		RootElement.Handler h = (RootElement.Handler) NotificationResponseXmlHandlerCreator.instance.root
				.getContentHandler();

		h.ctx = respCtx;

		Map<String, String> map = new HashMap<String, String>();
		map.put("IMEI", imei);

		sendPOSTRequestHttpClient(NOTIFICATIONMESSAGE_URL, map, h);
		Log.d("PCCW_uHub", "Response Code ="+respCtx.resp.resultcode);
		if (respCtx.resp.isSuccess()) 
		{
			  // The message is copied out before the field on the response is cleared.
			  requestMsg=respCtx.resp.message;
			  respCtx.resp.message=null;
			  Log.d("PCCW_uHub", "Response Success !!!!!! Response Message="+requestMsg);
		} 
		else 
		{
			Log.d("PCCW_uHub", "Response Failt !!!!!! Response Code="+respCtx.resp.resultcode);
			
			String resultCode = respCtx.resp.resultcode;
			
			// known failure codes are recognised but not handled
			if ("0x10".equalsIgnoreCase(resultCode))
			{
				
			} 
			else if ("0x5".equalsIgnoreCase(resultCode))
			{
				
			} 
			else if ("0x0".equalsIgnoreCase(resultCode))
			{
				
			} 
			else if ("0x9".equalsIgnoreCase(resultCode))
			{
				
			} 
			else if ("0x6".equalsIgnoreCase(resultCode))
			{
				
			} 
			else if ("0x8".equalsIgnoreCase(resultCode))
			{
				
			} 
			else if ("0x4".equalsIgnoreCase(resultCode))
			{
				
			} 
			else if ("0x7".equalsIgnoreCase(resultCode))
			{
				
			} 
			else if ("0x2".equalsIgnoreCase(resultCode))
			{
				
			} 
			else if ("0x3".equalsIgnoreCase(resultCode))
			{
				
			} 
			else if ("0x1".equalsIgnoreCase(resultCode))
			{
				
			}

			
		}
		
		return  requestMsg;
		
	}
	
	
	  /**
	   * Builds the form body from params, posts it, and on a 200 reply parses the body with
	   * xmlHandler. The handler's ctx receives the results, and nothing is returned.
	   */
	  private void sendPOSTRequestHttpClient(final String path,
				Map<String, String> params, RootElement.Handler xmlHandler) {

			final List<NameValuePair> pair = new ArrayList<NameValuePair>();
			// A null or empty map produces an empty form body.
			if (params != null && !params.isEmpty()) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					pair.add(new BasicNameValuePair(entry.getKey(), entry
							.getValue()));
				}
			}

			UrlEncodedFormEntity uee;
			try {
				// Each entry becomes a URL-encoded pair, so {IMEI=123} gives the body "IMEI=123".
				// An unsupported charset is rethrown unchecked.
				uee = new UrlEncodedFormEntity(pair, "utf-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				throw new RuntimeException("encoding failed?", e);
			}

			HttpPost post = new HttpPost(path);
			post.setEntity(uee);

			// A new client is built for every request and released in the finally block below.
			final HttpClient dhc = getHttpClient();
			try {

				String doc = null;

				try {

					final HttpResponse response = dhc.execute(post);
					final int statusCode = response.getStatusLine()
							.getStatusCode();

					// Any status other than 200, including other 2xx codes, skips parsing and is
					// only logged by the catch below.
					if (statusCode != 200)
						throw new HttpException(statusCode, doc);

					doc = EntityUtils.toString(response.getEntity(), "UTF-8");
					Log.d("TAG", "doc=="+doc);
					// Drives the listeners registered on the handler's element tree, which write
					// into ctx.resp.
					Xml.parse(new StringReader(doc), xmlHandler);

				} catch (HttpException e) {
					Log.e("PCCW_uHub", "httpException for url:" + path, e);
					e.printStackTrace();

				} catch (ClientProtocolException e) {
					Log.e("PCCW_uHub", "Exception for url:" + path, e);
					e.printStackTrace();

				} catch (IOException e) {
					Log.e("PCCW_uHub", "Exception for url:" + path, e);
					e.printStackTrace();

				} catch (SAXException ex) {

					// Parse errors are the only failures passed to the caller, wrapped together
					// with the raw document text.
					throw new XMLParserException(doc, ex);

				}

			} finally {
				// Runs on every path, including a thrown XMLParserException, so the single
				// connection is always released.
				dhc.getConnectionManager().shutdown();
			}
		}
	  
	  /**
	   * Registers plain sockets for http on port 80 and MySSLSocketFactory for https on port 443,
	   * and applies HTTP/1.1, UTF-8 content, a fixed user agent and the one-second timeouts.
	   */
	  public HttpClient getHttpClient() {
			SchemeRegistry supportedSchemes = new SchemeRegistry();
			supportedSchemes.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			supportedSchemes.register(new Scheme("https",
					new MySSLSocketFactory(), 443));

			HttpParams params = new BasicHttpParams();

			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "UTF-8");
			// With expect-continue enabled, the client sends an Expect: 100-continue header and
			// waits for the server's go-ahead before sending the form body.
			HttpProtocolParams.setUseExpectContinue(params, true);

			// A SingleClientConnManager holds one connection, which matches the use of one request
			// per client.
			ClientConnectionManager ccm = new SingleClientConnManager(params,
					supportedSchemes);
			DefaultHttpClient client = new DefaultHttpClient(ccm, params);
			client.getParams().setParameter(
					CoreProtocolPNames.USER_AGENT,
					"NETVIGATOR_SPACE_ANDROID_CLIENT");

			client.getParams().setIntParameter(
					CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT);
			client.getParams().setIntParameter(
					CoreConnectionPNames.SO_TIMEOUT, CONNECTION_TIMEOUT);

			return client;
		}
	/**
	 * The nested class delays creating the instance until getInstance first touches Holder.
	 */
	private static class Holder {
		public static NotificationService instance = new NotificationService();
	}

}
