/*
 * Builds the listener tree for notification server replies. Two listeners sit directly under a
 * "Response" root element and copy its Result and Message text into a NotificationServerResponse.
 * NotificationService reaches this tree through the shared instance's root and its content
 * handler.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.common.xml.RootElement;
import com.obmemex.android.uhub.model.NotificationServerResponse;

public class NotificationResponseXmlHandlerCreator extends ResponseXMLHandlerCreator {

	public static NotificationResponseXmlHandlerCreator instance = new NotificationResponseXmlHandlerCreator();

	/**
	 * Private, so the static instance is the only tree and its single handler is shared by every
	 * caller.
	 */
	private NotificationResponseXmlHandlerCreator() {
		// Replaces whatever root the superclass set, so only documents whose top element is
		// "Response" match these listeners.
		root = new RootElement("Response");
		// The children are registered on the root itself, not on a nested element.
		Element user = root;
		Element userTmp = user;
		
		userTmp.getChild("Result").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<NotificationServerResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<NotificationServerResponse> ctx) {
						// Result text becomes resultcode, which NotificationService compares
						// against codes such as "0x1".
						ctx.resp.resultcode = String.valueOf(body);
					}
				});
		
		userTmp.getChild("Message").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<NotificationServerResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<NotificationServerResponse> ctx) {
						ctx.resp.message = String.valueOf(body);
					}
				});
		
	}
}
