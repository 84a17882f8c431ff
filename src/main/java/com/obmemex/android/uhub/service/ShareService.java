/*
 * Wraps the server's quick-share actions. Each public method builds an alternating key/value
 * parameter list holding an act name and the item's logical path, sends it through sendRequest,
 * and turns the parsed ShareResponse into a ShareItem or a boolean. sendRequest creates a fresh
 * ResponseContext, attaches it to the shared handler from ShareResponseXmlHandlerCreator, and
 * posts through SpaceService with the session id. The ShareItem-returning methods return null when
 * parsing failed; otherwise they put the server's result message into successFlag, which callers
 * can compare with the string constants here. The Android context is used only for the alert
 * dialog.
 */
package com.obmemex.android.uhub.service;

import android.app.AlertDialog;
import android.content.Context;

import com.obmemex.android.common.xml.RootElement;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ShareItem;
import com.obmemex.android.uhub.model.ShareResponse;
import com.obmemex.android.uhub.service.exception.NotRegisteredException;

import java.util.ArrayList;
import java.util.List;

public class ShareService {
	
	/**
	 * Result messages that are compared with actionresult.message or stored in successFlag; inside
	 * this class only SUCCESS and EXIST are used.
	 */
	public static final String SHARE_ITEM_NOTFOUND = "SHARE_ITEM_NOTFOUND";
	
    public static final String SUCCESS = "SUCCESS";    
    public static final String INCOMPLETE_PARAMETERS = "INCOMPLETE PARAMETERS";
    public static final String EXIST =  "SHARE ITEM EXIST";
    public static final String UNDEFINED_ERROR_ENCOUNTERED = "UNDEFINED ERROR ENCOUNTERED";
    public static final String PWD_TO_SHORT = "SHARE PASSWORD TOO SHORT";
    
    private SpaceService spaceservice = SpaceService.getInstance();
    
    private AlertDialog alertDialog;
    private Context ctx;
    
    public ShareService(Context context)
    {
    	ctx = context;
    }
	
    /**
     * Returns the parsed share item only when the parse succeeded, the server reported success,
     * and the response contained a shareitem element; otherwise it returns null.
     */
    public ShareItem retrieveInfo(Item item)
    throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException
    {
    	ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("getquickshareinfo");
		params.add("path");
		params.add(item.logicalpath);
		
		ResponseContext<ShareResponse> respctx = sendRequest(params);
		ShareItem shareitem = null;
		if (respctx != null && respctx.resp.actionresult.isSuccess() && respctx.resp.shareitem != null)
		{
			respctx.resp.shareitem.successFlag = respctx.resp.actionresult.message;
			shareitem = respctx.resp.shareitem ;
		}
		return shareitem;
    }
    
    public ShareItem generateShareLink(Item item)
    throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException
    {
    	//genquicksharelink
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("genquicksharelink");
		params.add("path");
		params.add(item.logicalpath);
		
		ResponseContext<ShareResponse> respctx = sendRequest(params);
		ShareItem shareitem = null;
		if (respctx != null)
		{
			// Any parsed share data is discarded. A new empty ShareItem carries only the flag,
			// which becomes EXIST both on a SUCCESS message and on code 50406, and otherwise holds
			// the server's message.
			respctx.resp.shareitem = new ShareItem();
			respctx.resp.shareitem.successFlag = respctx.resp.actionresult.message;
			
			// 50406: the share link already exists
			if(respctx.resp.actionresult.message.equalsIgnoreCase(SUCCESS) || 50406 == respctx.resp.actionresult.resultcode)
			{
				respctx.resp.shareitem.successFlag = EXIST;
			}
			shareitem = respctx.resp.shareitem ;
		}
		
		return shareitem;
    }
    
    /**
     * Returns true only when the server reports success; a parse failure gives false, the same as
     * a refused removal.
     */
    public boolean RemoveShareLink(Item item)
    throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException
    {
    	//removequickshare
    	ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("removequickshare");
		params.add("path");
		params.add(item.logicalpath);
		
		ResponseContext<ShareResponse> respctx = sendRequest(params);
		boolean result = false;
		if (respctx != null)
		{
			result = respctx.resp.actionresult.isSuccess();
		}
		
		return result;
    }
    
    public ShareItem setPwdShareResource(Item item,String pwd)
    throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException
    {
    	//addpassquickshare
		ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("addpassquickshare");
		params.add("path");
		params.add(item.logicalpath);
		params.add("pass");
		// A null password is sent as an empty string rather than omitted.
		params.add(pwd == null ? "" : pwd);
		
		ResponseContext<ShareResponse> respctx = sendRequest(params);
		ShareItem shareitem = null;
		if (respctx != null)
		{
			// On SUCCESS the shareitem parsed from the response is kept, so that response must
			// contain a shareitem element for the next line to work. Any other message gets an
			// empty ShareItem that carries only the message.
			if(!respctx.resp.actionresult.message.equalsIgnoreCase(SUCCESS))
			{
				respctx.resp.shareitem = new ShareItem();
			}
			respctx.resp.shareitem.successFlag = respctx.resp.actionresult.message;
			shareitem = respctx.resp.shareitem ;
		}
		
		return shareitem;
    	
    }
    
    public ShareItem sendShareNotificationEmail(Item item,List<String> emailAddress,
    		boolean sendPwd,String sender,String subject,String content)
    throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException
    {
    	//emailquickshare
    	String emailAddrString = "";
    	String sendpass = "";
    	
    	// Joins the addresses with commas and trims the trailing one, so ["a", "b"] gives "a,b";
    	// an empty list gives "" with recipientnum 0.
    	for(String tmpStr : emailAddress)
    	{
    		emailAddrString += tmpStr + ",";
    	}
    	if(emailAddrString.length() > 0)
    	{
    		emailAddrString = emailAddrString.substring(0, emailAddrString.length() - 1);
    	}
    	if(sendPwd)
    	{
    		sendpass = "y";
    	}
    	else
    	{
    		sendpass = "n";
    	}
    	
    	ArrayList<Object> params = new ArrayList<Object>();
		params.add("act");
		params.add("emailquickshare");
		params.add("path");
		params.add(item.logicalpath);
		params.add("recipientnum");
		params.add(emailAddress.size());
		params.add("recipient");
		params.add(emailAddrString);
		params.add("sendpass");
		params.add(sendpass);
		params.add("sender");
		params.add(sender);
		params.add("subject");
		params.add(subject);
		params.add("content");
		params.add(content);
		
		ResponseContext<ShareResponse> respctx = sendRequest(params);
		ShareItem shareitem = null;
		if (respctx != null)
		{
			respctx.resp.shareitem = new ShareItem();
			respctx.resp.shareitem.successFlag = respctx.resp.actionresult.message;
			shareitem = respctx.resp.shareitem ;
		}
		
		return shareitem;
    }
    
    /**
     * Each call gets its own ResponseContext, but the handler is shared, so its ctx is overwritten
     * here. An XML parse error is printed and makes the result null, while the other declared
     * exceptions propagate to the caller.
     */
    private ResponseContext<ShareResponse> sendRequest(ArrayList<Object> params)
	throws UsernamePasswordNotCorrectException, AccountNotActivatedException, NotRegisteredException
	{
		ResponseContext<ShareResponse> respCtx = new ResponseContext<ShareResponse>(
				new ShareResponse());
		RootElement.Handler h = (RootElement.Handler) ShareResponseXmlHandlerCreator.instance.root.getContentHandler();
		h.ctx = respCtx;
		String url = SpaceService.BASE_URL;
		try
		{
			spaceservice.sendRequestWithSid(h, "POST",url,params);
		}
		catch (XMLParserException e)
		{
			e.printStackTrace();
			respCtx = null;
		}
		
		return respCtx;
	}
    
    
    /**
     * Reuses one dialog: the first call builds it, and later calls cancel the dialog already
     * showing before setting the new title and message. Any exception is printed and ignored.
     */
    protected void showAlertDialog(String title, String msg)
	{
		try
		{
			if (alertDialog == null)
			{
				alertDialog = new AlertDialog.Builder(ctx).setCancelable(true).create();
			}
			else
			{
				alertDialog.cancel();
			}

			alertDialog.setTitle(title);
			alertDialog.setMessage(msg);
			alertDialog.show();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
}
