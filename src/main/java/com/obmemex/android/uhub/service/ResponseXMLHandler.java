/*
 * SAX handler that builds a Response with a Session from the text of the elements inside a session
 * element. When a session element opens, startElement creates the Session; every start tag also
 * clears the text buffer. characters appends each text chunk to the buffer, and endElement hands
 * the collected text to doEndElement, which copies it into the matching session field while
 * parentNode is "session". Closing the session element clears parentNode, so same-named elements
 * elsewhere are ignored.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.model.Session;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ResponseXMLHandler extends DefaultHandler {
	public Response resp = new Response();
	private StringBuilder sb;
	private String currentNode;
	private String parentNode;
	
	@Override
	public void startElement(final String uri, final String localName, final String qName, final Attributes attributes) throws SAXException {
		doStartElement(uri,localName,qName,attributes);
		currentNode = localName;
		// The buffer is reset on every start tag, so text collected before a child element opens
		// is discarded.
		sb = null;
		super.startElement(uri, localName, qName, attributes);
	}
	
	private boolean doStartElement(final String uri, final String localName, final String qName, final Attributes attributes) {
		boolean result = false;
		if ((result = "session".equals(localName))) {
			resp.session = new Session();
			parentNode = localName;
		}
		
		return result;
	}

	@Override
	public void characters(final char[] ch, final int start, final int length) throws SAXException {
		// SAX may split one text node over several calls, so chunks are appended rather than
		// replaced.
		if (sb == null) {
			sb = new StringBuilder(20);
		}
		sb.append(ch, start, length);
	}
	
	@Override
	public void endElement(final String uri, final String localName, final String qName) throws SAXException {
		// An element with no text yields the empty string, never null.
		String value = "";
		if (sb != null) {
			value = sb.toString();
		}
		doEndElement(uri,localName,qName,value);
		if (parentNode != null && localName.equals(parentNode)) {
			parentNode = null;
		}
	}
	
	private boolean doEndElement(final String uri, final String localName, final String qName, final String value) {
		boolean result = false;
		// Elements are matched by localName, not qName.
		if ((result = "session".equals(parentNode))) {
			if ("id".equals(localName)) {
				resp.session.id = String.valueOf(value);
			} else if ("userid".equals(localName)) {
				resp.session.userid = String.valueOf(value);
			} else if ("createdate".equals(localName)) {
				resp.session.createdate = String.valueOf(value);
			} else if ("updatedate".equals(localName)) {
				resp.session.updatedate = String.valueOf(value);
			} else if ("channel".equals(localName)) {
				resp.session.channel = String.valueOf(value);
			} else if ("ipaddress".equals(localName)) {
				resp.session.ipaddress = String.valueOf(value);
			}
		}
		
				
		return result;
	}

	private void handleSession(final String uri, final String localName, final String qName) {
	}
}
