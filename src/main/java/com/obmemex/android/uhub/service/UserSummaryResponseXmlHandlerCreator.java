/*
 * Extends the login response handler tree with listeners that copy a user summary's usermetadata
 * counts and userclass fields into a UserSummaryResponse as each element's text ends. Every
 * listener casts ctx.resp and writes into its existing usermetadata or userclass object. Those
 * objects must therefore be present before parsing starts, since no listener here creates them.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.uhub.model.UserSummaryResponse;

/**
 * Get User Summary
 * 
 */
public class UserSummaryResponseXmlHandlerCreator extends
		LoginResponseXmlHandlerCreator {

	/**
	 * One shared instance, so the element tree and its listeners are built once, when the class
	 * loads.
	 */
	public static UserSummaryResponseXmlHandlerCreator instance = new UserSummaryResponseXmlHandlerCreator();

	public UserSummaryResponseXmlHandlerCreator() {

		// Child elements are looked up under the same root that the inherited login handlers use.
		Element usermetadata = root.getChild("usermetadata");

		usermetadata.getChild("nooffolder").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<UserSummaryResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<UserSummaryResponse> ctx) {
						UserSummaryResponse user = (UserSummaryResponse) ctx.resp;
						// Text such as "12" becomes 12, while empty or non-numeric text throws
						// NumberFormatException from inside the parse. The other count fields
						// below follow the same rule.
						user.usermetadata.nooffolder = Integer.valueOf(String.valueOf(body));
					}
				});

		usermetadata.getChild("nooffile").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<UserSummaryResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<UserSummaryResponse> ctx) {
						UserSummaryResponse user = (UserSummaryResponse) ctx.resp;
						user.usermetadata.nooffile = Integer.valueOf(String.valueOf(body));

					}
				});

		usermetadata.getChild("noofvideo").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<UserSummaryResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<UserSummaryResponse> ctx) {
						UserSummaryResponse user = (UserSummaryResponse) ctx.resp;
						user.usermetadata.noofvideo = Integer.valueOf(String.valueOf(body));

					}
				});

		usermetadata.getChild("noofaudio").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<UserSummaryResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<UserSummaryResponse> ctx) {
						UserSummaryResponse user = (UserSummaryResponse) ctx.resp;
						user.usermetadata.noofaudio = Integer.valueOf(String.valueOf(body));

					}
				});

		usermetadata.getChild("noofimage").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<UserSummaryResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<UserSummaryResponse> ctx) {
						UserSummaryResponse user = (UserSummaryResponse) ctx.resp;
						user.usermetadata.noofimage = Integer.valueOf(String.valueOf(body));

					}
				});

		usermetadata.getChild("noofdocument").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<UserSummaryResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<UserSummaryResponse> ctx) {
						UserSummaryResponse user = (UserSummaryResponse) ctx.resp;
						user.usermetadata.noofdocument = Integer.valueOf(String.valueOf(body));

					}
				});

		usermetadata.getChild("userid").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<UserSummaryResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<UserSummaryResponse> ctx) {
						UserSummaryResponse user = (UserSummaryResponse) ctx.resp;
						// Text fields are copied as given, with no trimming or check.
						user.usermetadata.userid = String.valueOf(body);

					}
				});

		// Second branch of the response, holding the user's class description, id and storage
		// quota.
		Element userclass = root.getChild("userclass");

		userclass.getChild("description").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<UserSummaryResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<UserSummaryResponse> ctx) {
						UserSummaryResponse user = (UserSummaryResponse) ctx.resp;
						user.userclass.description = String.valueOf(body);
					}
				});

		userclass.getChild("classid").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<UserSummaryResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<UserSummaryResponse> ctx) {
						UserSummaryResponse user = (UserSummaryResponse) ctx.resp;
						user.userclass.classid = String.valueOf(body);

					}
				});

		userclass.getChild("storagequota").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<UserSummaryResponse>>() {

					@Override
					public void end(String body,
							ResponseContext<UserSummaryResponse> ctx) {
						UserSummaryResponse user = (UserSummaryResponse) ctx.resp;
						// Parsed as a long, so a decimal value such as "1.5" or an empty body
						// throws NumberFormatException.
						user.userclass.storagequota = Long.valueOf(body);

					}
				});

		userclass.getChild("ldapattribute").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<UserSummaryResponse>>() {
					@Override
					public void end(String body,
							ResponseContext<UserSummaryResponse> ctx) {
						UserSummaryResponse user = (UserSummaryResponse) ctx.resp;
						user.userclass.ldapattribute = String.valueOf(body);

					}
				});
	}

}
