/*
 * Wraps the folder-sharing actions of a remote service as request calls. Each method builds a flat
 * list of alternating keys and values, always starting with "act" and an action name, and hands it
 * to the SendRequestUtil method that matches the expected response type. The returned
 * ResponseContext is unwrapped to its resp field, and a null context gives a null result instead
 * of an exception. All methods but retrieveShareRequest are static, so only that one needs the
 * shared instance from getInstance.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.uhub.model.CloudFriendListResponse;
import com.obmemex.android.uhub.model.CloudSharerListResponse;
import com.obmemex.android.uhub.model.FolderShareResponse;
import com.obmemex.android.uhub.model.FolderSharingListResponse;
import com.obmemex.android.uhub.model.FolderSharingResponse;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;
import com.obmemex.android.uhub.util.SendRequestUtil;

import java.util.ArrayList;
import java.util.List;

public class FolderSharingService {
	public final static String SUCCESS = "SUCCESS";

	/**
	 * Returns the one shared instance, which is built the first time the holder class is touched.
	 */
	public static FolderSharingService getInstance() {
		return InstanceHolder.instance;
	}

	/**
	 * The JVM loads and initialises this nested class only on first access, so the instance is
	 * created lazily and without explicit locking.
	 */
	private static class InstanceHolder {
		public static FolderSharingService instance = new FolderSharingService();
	}

	/**
	 * Sends the folder's item id, an optional recipient block and the message; when emaillist is
	 * null no mode or address keys are sent and the count is 0.
	 */
	public static FolderSharingListResponse inviteFolderShare(Item item,
			List<String> emaillist, List<String> contactsList, String message)
			throws UsernamePasswordNotCorrectException,
			AccountNotActivatedException, NotRegisteredException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("invitefoldershare");
		params.add("itemid");
		params.add(item.id);

		if (emaillist != null) {
			// single entry in the form "email,permission"
			if (emaillist.size() == 1) {
				String[] emaiArray = emaillist.get(0).split(",");

				params.add("mode");
				params.add("batch");

				params.add("permission");
				params.add(emaiArray[1]);
				params.add("email");
				params.add(emaiArray[0]);
			} else {
				// Several entries are joined with semicolons and sent as one value with mode
				// "individual"; each entry keeps whatever text it holds, including any
				// ",permission" suffix.
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < emaillist.size(); i++) {
					sb.append(emaillist.get(i));
					// The separator is skipped after the last entry, so ["a","b","c"] becomes
					// "a;b;c" with no trailing semicolon.
					if (i < emaillist.size() - 1) {
						sb.append(";");
					}
				}

				params.add("mode");
				params.add("individual");

				params.add("emaillist");
				params.add(sb.toString());
			}
		}
		params.add("numemailrcpt");
		// Counts list entries, not addresses after splitting, so one "email,permission" entry
		// counts as 1.
		params.add(emaillist == null ? 0 : emaillist.size());

		params.add("message");
		params.add(message);

		ResponseContext<FolderSharingListResponse> respctx = SendRequestUtil
				.sendRequestForFolderList(params);

		FolderSharingListResponse resp = respctx == null ? null
				: respctx.resp;

		return resp;
	}

	/**
	 * Resends an existing invitation identified by shareid rather than by folder item, returning
	 * the same list response type as the first invite.
	 */
	public static FolderSharingListResponse reinviteFolderShare(String shareid,
			String message) throws UsernamePasswordNotCorrectException,
			AccountNotActivatedException, NotRegisteredException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("reinvitefoldershare");
		params.add("shareid");
		params.add(shareid);
		params.add("message");
		params.add(message);

		ResponseContext<FolderSharingListResponse> respctx = SendRequestUtil
				.sendRequestForFolderList(params);

		FolderSharingListResponse resp = respctx == null ? null
				: respctx.resp;

		return resp;

	}

	/**
	 * Sends only a status value with no share id, leaving the server to apply it to all pending
	 * shares.
	 */
	public static Response acceptBulkFolderShare(String status)
			throws UsernamePasswordNotCorrectException,
			AccountNotActivatedException, NotRegisteredException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("acceptbulkfoldershare");
		params.add("status");
		params.add(status);

		ResponseContext<Response> respctx = SendRequestUtil
				.sendRequestForResponse(params);
		Response resp = respctx == null ? null : respctx.resp;
		return resp;
	}

	/**
	 * Answers one invitation, identified by both shareid and uid, and returns the single-share
	 * response type.
	 */
	public static FolderSharingResponse acceptFolderShare(String shareid,
			String uid, String status)
			throws UsernamePasswordNotCorrectException,
			AccountNotActivatedException, NotRegisteredException {

		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("acceptfoldershare");
		params.add("shareid");
		params.add(shareid);
		params.add("uid");
		params.add(uid);
		params.add("status");
		params.add(status);

		ResponseContext<FolderSharingResponse> respctx = SendRequestUtil
				.sendRequestForFolder(params);

		FolderSharingResponse resp = respctx == null ? null : respctx.resp;

		return resp;
	}

	/**
	 * Identifies the folder by its logical path, whereas invite and delete identify it by item id.
	 */
	public static Response unshareFolder(Item item)
			throws UsernamePasswordNotCorrectException,
			AccountNotActivatedException, NotRegisteredException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("unsharefolder");
		params.add("path");
		params.add(item.logicalpath);

		ResponseContext<Response> respctx = SendRequestUtil
				.sendRequestForResponse(params);

		Response resp = respctx == null ? null : respctx.resp;
		return resp;
	}

	/**
	 * Removes one recipient, given by email, from the folder selected by item id.
	 */
	public static Response deleteShare(Item item, String email)
			throws UsernamePasswordNotCorrectException,
			AccountNotActivatedException, NotRegisteredException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("deleteshare");
		params.add("itemid");
		params.add(item.id);
		params.add("email");
		params.add(email);

		ResponseContext<Response> respctx = SendRequestUtil
				.sendRequestForResponse(params);

		Response resp = respctx == null ? null : respctx.resp;

		return resp;
	}

	/**
	 * Changes one recipient's permission; the folder is again addressed by logical path, and the
	 * reply is parsed as a single-share response.
	 */
	public static FolderSharingResponse updateShare(Item item, String email,
			String permission) throws UsernamePasswordNotCorrectException,
			AccountNotActivatedException, NotRegisteredException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("updateshare");
		params.add("path");
		params.add(item.logicalpath);
		params.add("email");
		params.add(email);
		params.add("permission");
		params.add(permission);

		ResponseContext<FolderSharingResponse> respctx = SendRequestUtil
				.sendRequestForFolder(params);

		FolderSharingResponse resp = respctx == null ? null : respctx.resp;
		
		return resp;
	}

	/**
	 * The request carries no parameters beyond the action, so the result depends only on the
	 * signed-in account.
	 */
	public static CloudFriendListResponse retrieveFriendList()
			throws UsernamePasswordNotCorrectException,
			AccountNotActivatedException, NotRegisteredException {

		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("retrievefriendlist");

		ResponseContext<CloudFriendListResponse> respctx = SendRequestUtil.sendRequestForCloudFriendListResponse(params);
		
		CloudFriendListResponse resp = respctx == null ? null : respctx.resp;

		return resp;
	}

	/**
	 * Unlike its neighbours this is an instance method, so callers reach it through getInstance().
	 */
	public CloudSharerListResponse retrieveShareRequest()
			throws UsernamePasswordNotCorrectException,
			AccountNotActivatedException, NotRegisteredException {
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("retrievesharerequest");
		
		ResponseContext<CloudSharerListResponse> respctx = SendRequestUtil.sendRequestForCloudSharerListResponse(params);
		
		CloudSharerListResponse resp = respctx == null ? null : respctx.resp;

		return resp;
	}

	/**
	 * Retrieves the sharing list of a folder by its item id.
	 * 
	 * @param item the shared folder
	 * @return the share list response, or null if no response was received
	 * @throws UsernamePasswordNotCorrectException
	 * @throws AccountNotActivatedException
	 * @throws NotRegisteredException
	 */
	public static FolderShareResponse getList(Item item)
			throws UsernamePasswordNotCorrectException,
			AccountNotActivatedException, NotRegisteredException {
		String itemid = item.id;

		ArrayList<Object> params = new ArrayList<Object>();

		params.add("act");
		params.add("retrievesharelist");
		params.add("itemid");
		params.add(itemid);

		// Uses the generic sendRequest, whose type parameter is inferred from the assignment
		// target here.
		ResponseContext<FolderShareResponse> respctx = SendRequestUtil.sendRequest(params);
		FolderShareResponse resp = respctx == null ? null : respctx.resp;

		return resp;
	}

}
