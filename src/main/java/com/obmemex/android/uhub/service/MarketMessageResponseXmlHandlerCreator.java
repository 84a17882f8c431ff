/*
 * Registers listeners under the inherited root so that each child of a "marketingmessage" element
 * is copied as text into resp.marketMessage of the active ResponseContext. The listeners run
 * during a parse driven by that root's handler, and ctx.resp.marketMessage must be non-null before
 * parsing starts.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.uhub.model.MarketMessageResponse;

public class MarketMessageResponseXmlHandlerCreator extends ResponseXMLHandlerCreator {

	/**
	 * Single shared instance. Constructing another would build a second listener tree.
	 */
	public static MarketMessageResponseXmlHandlerCreator instance = new MarketMessageResponseXmlHandlerCreator();

	public MarketMessageResponseXmlHandlerCreator() {
		// Assumes the superclass has already created root. All the fields below are read from
		// root/marketingmessage.
		Element marketMessage = root.getChild("marketingmessage");
		// Never moved to a nested element, so every listener sits one level under
		// marketingmessage.
		Element marketMessageTmp = marketMessage;
		marketMessageTmp.getChild("id").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<MarketMessageResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<MarketMessageResponse> ctx) {
						// A null body would become the string "null" through String.valueOf.
						ctx.resp.marketMessage.id = String.valueOf(body);
					}
				});
		marketMessageTmp.getChild("startdate").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<MarketMessageResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<MarketMessageResponse> ctx) {
						// Start and end dates are stored as raw text and are not parsed as dates
						// here.
						ctx.resp.marketMessage.startdate = String.valueOf(body);
					}
				});
		marketMessageTmp.getChild("category").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<MarketMessageResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<MarketMessageResponse> ctx) {
						ctx.resp.marketMessage.category = String.valueOf(body);
					}
				});
		marketMessageTmp.getChild("url").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<MarketMessageResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<MarketMessageResponse> ctx) {
						ctx.resp.marketMessage.url = String.valueOf(body);
					}
				});
		marketMessageTmp.getChild("enddate").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<MarketMessageResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<MarketMessageResponse> ctx) {
						ctx.resp.marketMessage.enddate = String.valueOf(body);
					}
				});
		marketMessageTmp.getChild("eurl").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<MarketMessageResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<MarketMessageResponse> ctx) {
						// eurl and closeurl are kept as separate fields from url, each copied as
						// it is.
						ctx.resp.marketMessage.eurl = String.valueOf(body);
					}
				});
		marketMessageTmp.getChild("closeurl").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<MarketMessageResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<MarketMessageResponse> ctx) {
						ctx.resp.marketMessage.closeurl = String.valueOf(body);
					}
				});
	}
}
