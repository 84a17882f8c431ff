/*
 * Fetches information about an item or folder, addressed by its logical path, by posting
 * name/value parameters through SpaceService and parsing the XML reply with a listener tree from
 * ItemResponseXmlHandlerCreator. retrieveItemInfo and checkItemExist always parse with the ITEM
 * tree, while getItemInfo and getFolderInfo choose the tree by media type and return the whole
 * ResponseContext. One lazily created instance is shared, and it can show a single reusable alert
 * dialog.
 */
package com.obmemex.android.uhub.service;

import android.app.AlertDialog;
import android.content.Context;

import com.obmemex.android.common.xml.RootElement;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemResponse;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;

import java.util.ArrayList;

public class ItemService {
	private static ItemService instance;
	private SpaceService spaceservice = SpaceService.getInstance();

	private AlertDialog alertDialog;
	private Context ctx;
	
	private ItemService(){
		
	}
	
	private ItemService(Context ctx){
		this.ctx = ctx;
	}
	
	public static ItemService getInstance() {
		return getInstance(null);
	}

	/**
	 * The first call fixes the instance: a Context passed on any later call is ignored, so if
	 * getInstance() ran first, ctx stays null.
	 */
	public static ItemService getInstance(Context ctx) {
		if (instance == null){
			if (ctx != null) 
				instance = new ItemService(ctx);
			else
				instance = new ItemService();
		}
		return instance;
	}
	
	public Item retrieveItemInfo(String logicalpath) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		// Parameters alternate name and value: act=iteminfo, then path=logicalpath.
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("iteminfo");
		params.add("path");
		params.add(logicalpath);
		
		ResponseContext<ItemResponse> respctx = sendRequest(params);
		
		// Returns null when the XML failed to parse, when the server reported no success, or when
		// no clouditem produced an item.
		if (respctx != null && respctx.resp.actionresult.isSuccess() && respctx.resp.item != null)
			return respctx.resp.item;
		else
			return null;
	}

	
	public ResponseContext<ItemResponse> getItemInfo(String logicalpath, String mediaType) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		return getInfo(logicalpath,mediaType, "iteminfo");
	}

	public ResponseContext<ItemResponse> getFolderInfo(String logicalpath, String mediaType) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		return getInfo(logicalpath,mediaType, "folderinfo");
	}

	public ResponseContext<ItemResponse> getInfo(String logicalpath, String mediaType, String action) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add(action);
		params.add("path");
		params.add(logicalpath);
		
		ResponseContext<ItemResponse> respctx = sendRequest(params,mediaType);

		return respctx;
	}
	
	private ResponseContext<ItemResponse> sendRequest(ArrayList<Object> params,String mediaType) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		ResponseContext<ItemResponse> respCtx = new ResponseContext<ItemResponse>(new ItemResponse());

		// The handler is given this call's context before sending, so the listeners write into
		// this request's fresh ItemResponse.
		RootElement.Handler h = (RootElement.Handler) ItemResponseXmlHandlerCreator.getInstance(mediaType).root.getContentHandler();
		h.ctx = respCtx;
		String url = SpaceService.BASE_URL;
		
		try {
			spaceservice.sendRequestWithSid(h, "POST", url, params);
		} catch (XMLParserException e) {
			e.printStackTrace();
			// Only an XML parse failure becomes a null result; the declared account exceptions
			// propagate to the caller.
			respCtx = null;
		}
		
		return respCtx;
	}
	
	public boolean checkItemExist(String logicalpath) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("iteminfo");
		params.add("path");
		params.add(logicalpath);
		
		ResponseContext<ItemResponse> respctx = sendRequest(params);
		
		// Existence is judged only by the action result, even if no item element came back.
		if (respctx != null && respctx.resp.actionresult.isSuccess())
			return true;
		else
			return false;
	}
	
	private ResponseContext<ItemResponse> sendRequest(ArrayList<Object> params) throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException{
		return this.sendRequest(params, ItemResponseXmlHandlerCreator.ITEM);
	}
	
	/**
	 * To show the alert, if necessary.
	 */
	protected void showAlertDialog(String titile, String msg){
		try{
			// One dialog is reused: an open one is cancelled and then retitled. Any failure, such
			// as a null ctx, is printed and swallowed.
			if (this.alertDialog == null)	
				this.alertDialog = new AlertDialog.Builder(this.ctx)
					.setCancelable(true).create();
			else
				this.alertDialog.cancel();
			
			this.alertDialog.setTitle(titile);
			this.alertDialog.setMessage(msg);
			this.alertDialog.show();
		}catch (Exception e){
			e.printStackTrace();
		}		
	}
}
