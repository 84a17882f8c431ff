/*
 * Builds listeners for a version response. When the version element opens, a new Version is
 * attached to the VersionResponse. Each of the url, eurl, effective, forceupgrade and
 * suspendinterval children then copies its text into it as a string. The child listeners write
 * into version, which only exists after the start listener has run, so these children are handled
 * only inside a version element.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.ElementListener;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.uhub.model.Version;
import com.obmemex.android.uhub.model.VersionResponse;

import org.xml.sax.Attributes;

public class VersionResponseXmlHandlerCreator extends
		ResponseXMLHandlerCreator {

	/**
	 * Single shared instance; the private constructor means all parsing goes through this one
	 * tree.
	 */
	public static VersionResponseXmlHandlerCreator instance = new VersionResponseXmlHandlerCreator();

	private VersionResponseXmlHandlerCreator() {
		Element version = root.getChild("version");
		version.setElementListener(new ElementListener<ResponseContext<VersionResponse>>() {

			@Override
			public void start(Attributes attributes,
					ResponseContext<VersionResponse> ctx) {
				VersionResponse versionResponse = ctx.resp;
				// Replaces any earlier Version, so a response with two version elements keeps only
				// the last one's fields.
				versionResponse.version = new Version();
			}

			// Nothing is done on close, because the child listeners have already filled the
			// fields.
			@Override
			public void end(ResponseContext<VersionResponse> ctx) {

			}
		});
		Element url = version.getChild("url");
		url.setEndTextElementListener(new EndTextElementListener<ResponseContext<VersionResponse>>() {

			@Override
			public void end(String body, ResponseContext<VersionResponse> ctx) {
				VersionResponse versionResponse = ctx.resp;
				versionResponse.version.url = String.valueOf(body);
			}
		});
		Element eurl = version.getChild("eurl");
		eurl.setEndTextElementListener(new EndTextElementListener<ResponseContext<VersionResponse>>() {

			@Override
			public void end(String body, ResponseContext<VersionResponse> ctx) {
				VersionResponse versionResponse = ctx.resp;
				versionResponse.version.eurl = String.valueOf(body);
			}
		});
		Element effectiveTime = version.getChild("effective");
		effectiveTime
				.setEndTextElementListener(new EndTextElementListener<ResponseContext<VersionResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<VersionResponse> ctx) {
						VersionResponse versionResponse = ctx.resp;
						versionResponse.version.effective = String.valueOf(body);
					}
				});
		Element forceupgrade = version.getChild("forceupgrade");
		forceupgrade
				.setEndTextElementListener(new EndTextElementListener<ResponseContext<VersionResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<VersionResponse> ctx) {
						VersionResponse versionResponse = ctx.resp;
						// Stored as raw text; no conversion to a boolean or number happens here.
						versionResponse.version.forceupgrade = String.valueOf(body);
					}
				});
		Element suspendinterval = version.getChild("suspendinterval");
		suspendinterval
				.setEndTextElementListener(new EndTextElementListener<ResponseContext<VersionResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<VersionResponse> ctx) {
						VersionResponse versionResponse = ctx.resp;
						versionResponse.version.suspendinterval = String.valueOf(body);
					}
				});
	}
}
