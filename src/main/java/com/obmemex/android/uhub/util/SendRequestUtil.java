/*
 * Sends session-bound POST requests to the service base URL and returns the parsed XML reply. Each
 * request method wraps a fresh response model in a ResponseContext and takes the SAX handler from
 * a singleton handler creator. It points the handler's ctx at that context, then calls
 * SpaceService.sendRequestWithSid with the handler. The action helpers build the argument list as
 * alternating name and value entries starting with "act", and all of them go through
 * sendForResponse. A parse failure makes a method return null, while login, activation and
 * registration exceptions reach the caller.
 */
package com.obmemex.android.uhub.util;

import com.obmemex.android.common.xml.RootElement;
import com.obmemex.android.uhub.model.CloudFriendListResponse;
import com.obmemex.android.uhub.model.CloudSharerListResponse;
import com.obmemex.android.uhub.model.FolderShareResponse;
import com.obmemex.android.uhub.model.FolderSharingListResponse;
import com.obmemex.android.uhub.model.FolderSharingResponse;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.service.AccountNotActivatedException;
import com.obmemex.android.uhub.service.CloudFriendListResponseXmlHandlerCreator;
import com.obmemex.android.uhub.service.CloudSharerListResponseXmlHandlerCreator;
import com.obmemex.android.uhub.service.FolderShareResponseXmlHandlerCreator;
import com.obmemex.android.uhub.service.FolderShareXMLHandlerCreator;
import com.obmemex.android.uhub.service.FolderSharingListResponseXmlHandlerCreator;
import com.obmemex.android.uhub.service.ResponseContext;
import com.obmemex.android.uhub.service.ResponseXMLHandlerCreator;
import com.obmemex.android.uhub.service.SpaceService;
import com.obmemex.android.uhub.service.UsernamePasswordNotCorrectException;
import com.obmemex.android.uhub.service.XMLParserException;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;

import java.util.ArrayList;

public class SendRequestUtil {
	
	/**
	 * Returns the folder sharing list model wired to the parser. A null return means the XML reply
	 * could not be parsed, so callers must check for it.
	 */
	public static ResponseContext<FolderSharingListResponse> sendRequestForFolderList(final ArrayList<Object> map) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException {
		ResponseContext<FolderSharingListResponse> resultResponseContext = new ResponseContext<FolderSharingListResponse>(new FolderSharingListResponse());
		FolderSharingListResponseXmlHandlerCreator creator = FolderSharingListResponseXmlHandlerCreator.instance;
		RootElement.Handler handler = (RootElement.Handler) creator.root.getContentHandler();
		// The handler belongs to a shared singleton root, so ctx is reassigned on every call
		// before the request; this wires the handler to the context that this call returns.
		handler.ctx = resultResponseContext; 
		String urlString = SpaceService.getInstance().BASE_URL;
		try {
			SpaceService.getInstance().sendRequestWithSid(handler,"POST", urlString, map);
		} catch (XMLParserException e) {
			e.printStackTrace();
			// Only XMLParserException is caught here; nulling the result is how the caller learns
			// parsing failed.
			resultResponseContext = null;
		}
		return resultResponseContext;
	}
	
	/**
	 * Same flow as sendForResponse, yielding a generic Response.
	 */
	public static ResponseContext<Response> sendRequestForResponse(final ArrayList<Object> map) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException {
		ResponseContext<Response> resultResponseContext = new ResponseContext<Response>(new Response());
		ResponseXMLHandlerCreator creator = ResponseXMLHandlerCreator.instance;
		RootElement.Handler handler = (RootElement.Handler) creator.root.getContentHandler();
		handler.ctx = resultResponseContext; 
		String urlString = SpaceService.getInstance().BASE_URL;
		try {
			SpaceService.getInstance().sendRequestWithSid(handler,"POST", urlString, map);
		} catch (XMLParserException e) {
			e.printStackTrace();
			resultResponseContext = null;
		}
		return resultResponseContext;
	}
	
	/**
	 * Wraps a FolderSharingResponse model but wires in the handler from
	 * FolderShareResponseXmlHandlerCreator.
	 */
	public static ResponseContext<FolderSharingResponse> sendRequestForFolder(final ArrayList<Object> map) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException {
		ResponseContext<FolderSharingResponse> resultResponseContext = new ResponseContext<FolderSharingResponse>(new FolderSharingResponse());
		FolderShareResponseXmlHandlerCreator creator = FolderShareResponseXmlHandlerCreator.instance;
		RootElement.Handler handler = (RootElement.Handler) creator.root.getContentHandler();
		handler.ctx = resultResponseContext; 
		String urlString = SpaceService.getInstance().BASE_URL;
		try {
			SpaceService.getInstance().sendRequestWithSid(handler,"POST", urlString, map);
		} catch (XMLParserException e) {
			e.printStackTrace();
			resultResponseContext = null;
		}
		return resultResponseContext;
	}
	
	/**
	 * Same flow for the cloud friend list, parsed into a CloudFriendListResponse.
	 */
	public static ResponseContext<CloudFriendListResponse> sendRequestForCloudFriendListResponse(final ArrayList<Object> map) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException {
		ResponseContext<CloudFriendListResponse> resultResponseContext = new ResponseContext<CloudFriendListResponse>(new CloudFriendListResponse());
		CloudFriendListResponseXmlHandlerCreator creator = CloudFriendListResponseXmlHandlerCreator.instance;
		RootElement.Handler handler = (RootElement.Handler) creator.root.getContentHandler();
		handler.ctx = resultResponseContext; 
		String urlString = SpaceService.getInstance().BASE_URL;
		try {
			SpaceService.getInstance().sendRequestWithSid(handler,"POST", urlString, map);
		} catch (XMLParserException e) {
			e.printStackTrace();
			resultResponseContext = null;
		}
		return resultResponseContext;
	}
	
	/**
	 * Same flow for the cloud sharer list, parsed into a CloudSharerListResponse.
	 */
	public static ResponseContext<CloudSharerListResponse> sendRequestForCloudSharerListResponse(final ArrayList<Object> map) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException {
		ResponseContext<CloudSharerListResponse> resultResponseContext = new ResponseContext<CloudSharerListResponse>(new CloudSharerListResponse());
		CloudSharerListResponseXmlHandlerCreator creator = CloudSharerListResponseXmlHandlerCreator.instance;
		RootElement.Handler handler = (RootElement.Handler) creator.root.getContentHandler();
		handler.ctx = resultResponseContext; 
		String urlString = SpaceService.getInstance().BASE_URL;
		try {
			SpaceService.getInstance().sendRequestWithSid(handler,"POST", urlString, map);
		} catch (XMLParserException e) {
			e.printStackTrace();
			resultResponseContext = null;
		}
		return resultResponseContext;
	}
	
	/**
	 * Sends the caller's argument list as is and parses it with FolderShareXMLHandlerCreator into
	 * a FolderShareResponse.
	 */
	public static ResponseContext<FolderShareResponse> sendRequest(final ArrayList<Object> map) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException {
		ResponseContext<FolderShareResponse> resultResponseContext = new ResponseContext<FolderShareResponse>(new FolderShareResponse());
		FolderShareXMLHandlerCreator creator = FolderShareXMLHandlerCreator.instance;
		RootElement.Handler handler = (RootElement.Handler) creator.root.getContentHandler();
		handler.ctx = resultResponseContext; 
		String urlString = SpaceService.getInstance().BASE_URL;
		try {
			SpaceService.getInstance().sendRequestWithSid(handler,"POST", urlString, map);
		} catch (XMLParserException e) {
			e.printStackTrace();
			resultResponseContext = null;
		}
		return resultResponseContext;
	}
	
	/**
	 * Passes the caller's list through unchanged, so the list must already hold the act pair and
	 * its parameters.
	 */
	public static ResponseContext<Response> sendUpdateDeviceMapping(ArrayList<Object> argList) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		return sendForResponse(argList);
	}
	
	/**
	 * Sends only the pair act=sharedisclaimercheck; the reply comes back as a plain Response.
	 */
	public static ResponseContext<Response> sendDisclaimerCheck() throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		ArrayList<Object> argList = new ArrayList<Object>();
		argList.add("act");
		argList.add("sharedisclaimercheck");
		return sendForResponse(argList);
	}
	
	/**
	 * Sends only the pair act=acceptsharedisclaimer, with no other parameters.
	 */
	public static ResponseContext<Response> sendDisclaimerAccept() throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		ArrayList<Object> argList = new ArrayList<Object>();
		argList.add("act");
		argList.add("acceptsharedisclaimer");
		return sendForResponse(argList);
	}
	
	/**
	 * Sends only act=deleteuserphoto; the list names no user or photo.
	 */
	public static ResponseContext<Response> sendForDeleteProfile() throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		ArrayList<Object> argList = new ArrayList<Object>();
		argList.add("act");
		argList.add("deleteuserphoto");
		return sendForResponse(argList);
	}
	
	public static ResponseContext<Response> sendForUnshareFolder(String itemId,String path) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		ArrayList<Object> argList = new ArrayList<Object>();
		argList.add("act");
		argList.add("unsharefolder");
		// Each of itemid and path is added only when non-empty. For example, itemId "42" with path
		// "" gives [act, unsharefolder, itemid, 42], and when both are empty only the action pair
		// is sent.
		if(itemId != null && !"".equals(itemId)){
			argList.add("itemid");
			argList.add(itemId);
		}
		if(path != null && !"".equals(path)){
			argList.add("path");
			argList.add(path);
		}
		return sendForResponse(argList);
	}
	
	/**
	 * Uses the deleteitem action with the folder path. Unlike sendForUnshareFolder, path is added
	 * even when it is null or empty.
	 */
	public static ResponseContext<Response> sendForLeaveFolder(String path) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		ArrayList<Object> argList = new ArrayList<Object>();
		argList.add("act");
		argList.add("deleteitem");
		argList.add("path");
		argList.add(path);
		return sendForResponse(argList);
	}
	
	/**
	 * Sends act=deletefavoritefriend and adds friendid without a null or empty check.
	 */
	public static ResponseContext<Response> sendForDeleteFriend(String friendid) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		ArrayList<Object> argList = new ArrayList<Object>();
		argList.add("act");
		argList.add("deletefavoritefriend");
		argList.add("friendid");
		argList.add(friendid);
		return sendForResponse(argList);
	}
	
	/**
	 * Shared path for the action helpers; its body matches sendRequestForResponse.
	 */
	public static ResponseContext<Response> sendForResponse(final ArrayList<Object> map) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException {
		ResponseContext<Response> resultResponseContext = new ResponseContext<Response>(new Response());
		ResponseXMLHandlerCreator creator = ResponseXMLHandlerCreator.instance;
		RootElement.Handler handler = (RootElement.Handler) creator.root.getContentHandler();
		handler.ctx = resultResponseContext; 
		String urlString = SpaceService.getInstance().BASE_URL;
		try {
			SpaceService.getInstance().sendRequestWithSid(handler,"POST", urlString, map);
		} catch (XMLParserException e) {
			e.printStackTrace();
			resultResponseContext = null;
		}
		return resultResponseContext;
	}
}
