/*
 * Single shared parser tree that copies the uploaditemfilesizemax element's text into
 * UploadItemFileSize as a long, for XmlUtilResponseService to read.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.uhub.model.UploadItemFileSize;

/**
 * Get upload item file size max
 * 
 */
public class XmlUtilResponseXmlHandlerCreator extends ResponseXMLHandlerCreator {

	public static XmlUtilResponseXmlHandlerCreator instance = new XmlUtilResponseXmlHandlerCreator();

	private XmlUtilResponseXmlHandlerCreator() {

		Element uploaditemfilesizemax = root.getChild("uploaditemfilesizemax");

		uploaditemfilesizemax.setEndTextElementListener(new EndTextElementListener<ResponseContext<UploadItemFileSize>>() {

			@Override
			public void end(String body,
					ResponseContext<UploadItemFileSize> ctx) {
				// Text such as "10485760" becomes 10485760. Non-numeric text throws
				// NumberFormatException, which the service's catch turns into a 0 result and a
				// dialog.
				ctx.resp.uploaditemfilesizemax =  Long.valueOf(String.valueOf(body));
			}
		});
	}

}
