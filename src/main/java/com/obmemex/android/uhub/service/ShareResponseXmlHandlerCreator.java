/*
 * Registers listeners on the inherited root element that fill a ShareResponse's ShareItem while a
 * share response is parsed. When a shareitem element opens, a fresh ShareItem is stored on the
 * context's response, and each child's end-text listener copies that child's text into one field.
 * The child listeners write through ctx.resp.shareitem, so they depend on the shareitem start
 * listener having run first in the same parse. The tree is built once, in the private constructor
 * behind the static instance.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.ElementListener;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.uhub.model.ShareItem;
import com.obmemex.android.uhub.model.ShareResponse;

import org.xml.sax.Attributes;

public class ShareResponseXmlHandlerCreator extends ResponseXMLHandlerCreator
{
	/**
	 * Shared by every caller: ShareService points this tree's content handler at a new context
	 * before each request, so two parses running at once would share one handler.
	 */
	public static ShareResponseXmlHandlerCreator instance = new ShareResponseXmlHandlerCreator();
	private ShareResponseXmlHandlerCreator()
	{
		Element node = root.getChild("shareitem");
		node.setElementListener(new ElementListener<ResponseContext<ShareResponse>>(){
			public void start(Attributes attributes, ResponseContext<ShareResponse> ctx)
			{
				ctx.resp.shareitem = new ShareItem();
			}
			public void end(ResponseContext<ShareResponse> ctx)
			{
			}
		});
		node.getChild("itemid").setEndTextElementListener(
			new EndTextElementListener<ResponseContext<ShareResponse>>(){
				public void end(String body, ResponseContext<ShareResponse> ctx)
				{
					// String.valueOf on a null body yields the text "null", not a null field; the
					// same holds for the other string fields below.
					ctx.resp.shareitem.itemid = String.valueOf(body);
				}
			});
		node.getChild("passwordprotect").setEndTextElementListener(
			new EndTextElementListener<ResponseContext<ShareResponse>>(){
				public void end(String body, ResponseContext<ShareResponse> ctx)
				{
					// Only "N" in either case clears the flag. Every other value, including an
					// empty or null body, sets it, so "n" gives false and "Y" gives true.
					if ("N".equalsIgnoreCase(body))
					{
						ctx.resp.shareitem.passwordprotect = false;
					}
					else
					{
						ctx.resp.shareitem.passwordprotect = true;
					}
				}
			});
		node.getChild("publicpassword").setEndTextElementListener(
			new EndTextElementListener<ResponseContext<ShareResponse>>(){
				public void end(String body, ResponseContext<ShareResponse> ctx)
				{
					ctx.resp.shareitem.publicpassword = String.valueOf(body);
				}
			});
		node.getChild("tinyurl").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<ShareResponse>>(){
					public void end(String body, ResponseContext<ShareResponse> ctx)
					{
						
						ctx.resp.shareitem.tinyurl = String.valueOf(body);
						
					}
				});
		node.getChild("redirecturl").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<ShareResponse>>(){
					public void end(String body, ResponseContext<ShareResponse> ctx)
					{
						
						ctx.resp.shareitem.redirecturl = String.valueOf(body);
						
					}
				});
		node.getChild("accesscount").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<ShareResponse>>(){
					public void end(String body, ResponseContext<ShareResponse> ctx)
					{
						
						ctx.resp.shareitem.accesscount = String.valueOf(body);
						
					}
				});
		
	}
}
