/*
 * Parses small XML replies with an XmlPullParser into model objects: one reader fills a Version
 * with client version fields and an action result, and the other fills an ActionResult from an
 * upload reply. Both walk the events in one loop, match each start tag by name wherever it is
 * nested, read its text with nextText and ignore everything else.
 */
package com.obmemex.android.uhub.service;

import android.util.Log;
import android.util.Xml;

import com.obmemex.android.uhub.model.ActionResult;
import com.obmemex.android.uhub.model.Version;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class PullService {

	public static Version readVersionXml(byte[] xml) throws Exception {
		// Wraps the whole byte array; the parser reads it as UTF-8.
		InputStream inStream = new ByteArrayInputStream(xml, 0, xml.length);
		return readVersionXml(inStream);
	}
	
	public static Version readVersionXml(InputStream inStream) throws Exception {
		
		Version cl = null;
		cl = new Version();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inStream,"UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			// getName is null for non-tag events, but it is only compared inside the START_TAG
			// case.
			String rootName = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				// Container tags are matched but do nothing, so their children are handled as the
				// loop reaches them.
				if ("clientversion".equals(rootName))
				{
				}
				else if ("url".equals(rootName))
				{
					// nextText reads the element's text and leaves the parser on its end tag, so
					// the next() call below moves past it.
					cl.url = parser.nextText();
				}
				else if ("version".equals(rootName))
				{
					cl.version = parser.nextText();
				}
				else if ("eurl".equals(rootName))
				{
					cl.eurl = parser.nextText();
				}
				else if ("effective".equals(rootName))
				{
					cl.effective = parser.nextText();
				}
				else if ("forceupgrade".equals(rootName))
				{
					cl.forceupgrade = parser.nextText();
				}
				else if ("suspendinterval".equals(rootName)){
					String interval = parser.nextText();
					// An empty suspendinterval becomes "10"; any other text is kept as given.
					cl.suspendinterval = interval.isEmpty() ? "10" : interval;
				}
				else if("actionresult".equals(rootName)){
					
				}else if("message".equals(rootName)){
					// Writes into cl.actionresult, which this method does not create, so the new
					// Version must already hold one.
					cl.actionresult.message = parser.nextText();
				}
				else if("action".equals(rootName)){
					cl.actionresult.action = parser.nextText();
				}
				else if("resultcode".equals(rootName)){
					// Integer.parseInt throws NumberFormatException on empty or non-numeric text,
					// which ends the whole parse and passes the exception to the caller.
					cl.actionresult.resultcode = Integer.parseInt(parser.nextText());
				}
				
				break;				
			case XmlPullParser.END_TAG:
				
				break;			
			default:
				break;
			}
			eventType = parser.next();
		}
		
		if (inStream != null) {
			inStream.close();
		}
		
		return cl;
	}

	public static ActionResult readUploadResponseXml(byte[] xml) throws Exception {
		InputStream inStream = new ByteArrayInputStream(xml, 0, xml.length);
		return readUploadResponseXml(inStream);
	}
	
	/**
	 * Same loop as readVersionXml; a repeated tag overwrites the earlier value.
	 */
	public static ActionResult readUploadResponseXml(InputStream inStream) throws Exception {
		
		ActionResult actionResult = null;
		actionResult = new ActionResult();
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(inStream,"UTF-8");
		int eventType = parser.getEventType();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			String rootName = parser.getName();
			switch (eventType) {
			case XmlPullParser.START_TAG:
				
				if("message".equals(rootName)){
					actionResult.message = parser.nextText();
				}				
				else if("resultcode".equals(rootName)){
					actionResult.resultcode = Integer.parseInt(parser.nextText());
				}
				else if("action".equals(rootName)){
					actionResult.action = parser.nextText();
				}
				else if("status".equals(rootName)){
					actionResult.status = parser.nextText();
				}
				break;				
			case XmlPullParser.END_TAG:
				
				break;			
			default:
				break;
			}
			eventType = parser.next();
		}
		
		if (inStream != null) {
			inStream.close();
		}
		Log.d("PCCW_uHub", "actionResult message = " + actionResult.message);
		Log.d("PCCW_uHub", "actionResult resultcode = " + actionResult.resultcode);
		Log.d("PCCW_uHub", "actionResult action = " + actionResult.action);
		return actionResult;
	}
}
