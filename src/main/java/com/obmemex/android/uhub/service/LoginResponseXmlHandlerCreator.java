/*
 * Builds one tree of XML listeners under the inherited root element that copy each child of a
 * "user" element into the user object of a LoginResponse. When a document is parsed through that
 * root, each listener fires as its element closes and writes the text into whatever
 * ResponseContext the parse is running with. A nested "metadata" element fills user.metadata, and
 * its count fields are parsed as integers. The context's resp, resp.user and resp.user.metadata
 * must already exist before parsing, because the listeners assign straight into their fields.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.uhub.model.LoginResponse;

public class LoginResponseXmlHandlerCreator extends ResponseXMLHandlerCreator {

	/**
	 * Shared instance built once when the class loads. Every constructor call registers a fresh
	 * set of listeners, so callers should reuse this one.
	 */
	public static LoginResponseXmlHandlerCreator instance = new LoginResponseXmlHandlerCreator();

	public LoginResponseXmlHandlerCreator() {

		// Relies on the superclass having already set root. Every listener below hangs under
		// root/user.
		Element user = root.getChild("user");
		// Cursor into the element tree. It starts at user and is moved to user/metadata further
		// down, so the order of the registrations matters.
		Element userTmp = user;

		// Fires when user/id closes, with the element's text as body.
		userTmp.getChild("id").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						// String.valueOf keeps the text as it is. A null body would be stored as
						// the string "null".
						ctx.resp.user.id = String.valueOf(body);
					}
				});
		userTmp.getChild("firstname").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.firstname = String.valueOf(body);
					}
				});
		userTmp.getChild("lastname").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.lastname = String.valueOf(body);
					}
				});
		userTmp.getChild("nickname").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.nickname = String.valueOf(body);
					}
				});
		userTmp.getChild("classid").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.classid = String.valueOf(body);
					}
				});
		userTmp.getChild("email").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.email = String.valueOf(body);
					}
				});
		userTmp.getChild("storageusage").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.storageusage = String.valueOf(body);
					}
				});
		userTmp.getChild("homepath").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.homepath = String.valueOf(body);
					}
				});
		userTmp.getChild("frequent").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.frequent = String.valueOf(body);
					}
				});
		// The element name differs from the field it fills: photopathencodedurl text goes into
		// user.photourl.
		userTmp.getChild("photopathencodedurl").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.photourl = String.valueOf(body);
					}
				});

		// From here on, every getChild resolves under user/metadata rather than user.
		userTmp = userTmp.getChild("metadata");
		userTmp.getChild("nooffolder").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						// Integer.valueOf parses the text as a decimal number, so "12" becomes 12.
						// Empty or non-numeric text throws NumberFormatException out of the
						// listener and out of the parse.
						ctx.resp.user.metadata.nooffolder = Integer
								.valueOf(body);
					}
				});

		userTmp.getChild("nooffile").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.metadata.nooffile = Integer.valueOf(body);
					}
				});

		userTmp.getChild("noofvideo").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.metadata.noofvideo = Integer
								.valueOf(body);
					}
				});

		userTmp.getChild("noofaudio").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.metadata.noofaudio = Integer
								.valueOf(body);
					}
				});

		userTmp.getChild("noofimage").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.metadata.noofimage = Integer
								.valueOf(body);
					}
				});

		userTmp.getChild("noofdocument").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.metadata.noofdocument = Integer
								.valueOf(body);
					}
				});

		// Unlike the counts beside it, metadata/userid is kept as text.
		userTmp.getChild("userid").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<LoginResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<LoginResponse> ctx) {
						ctx.resp.user.metadata.userid = String.valueOf(body);
					}
				});

	}

}
