/*
 * Builds a listener tree that maps a friendlist XML response into a CloudFriendListResponse while
 * it is parsed. Each cloudfriendlist element under friendlist/list starts a new CloudFriendItem,
 * appends it to ctx.resp.items and keeps it in ctx.tempObject; end-text listeners on that
 * element's children then fill the item's string fields. The paging and sort values total, start,
 * count, orderby and orderdir come from direct children of friendlist and are set on the response
 * itself. Callers reach the tree through the static instance.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.common.xml.StartElementListener;
import com.obmemex.android.uhub.model.CloudFriendItem;
import com.obmemex.android.uhub.model.CloudFriendListResponse;

import org.xml.sax.Attributes;

public class CloudFriendListResponseXmlHandlerCreator extends ResponseXMLHandlerCreator {
	/**
	 * Created when the class loads, so the listener tree is registered then.
	 */
	public static CloudFriendListResponseXmlHandlerCreator instance = new CloudFriendListResponseXmlHandlerCreator();
	 
	public CloudFriendListResponseXmlHandlerCreator() {
		// Without a friendlist child no listeners are registered, and parsing leaves the response
		// unfilled.
		Element friendlistElement = root.getChild("friendlist");//getChild 取得 child 元素
		if (friendlistElement!=null)//非空创建XmlHandler
		{
			// Item elements are matched at friendlist > list > cloudfriendlist.
			Element node = friendlistElement.getChild("list").getChild("cloudfriendlist");
			node.setStartElementListener(new StartElementListener<ResponseContext<CloudFriendListResponse>>() {
				//元素开始标签事件
				@Override
				public void start(Attributes attributes,
						ResponseContext<CloudFriendListResponse> ctx) {
					 
					// The item is created at the start tag, so field listeners that fire before
					// its end tag write into this newest item; a matching child outside a
					// cloudfriendlist would cast whatever tempObject holds.
					CloudFriendItem item = new CloudFriendItem();
					ctx.resp.items.add(item);
					ctx.tempObject = item;
				}
			});
			// String.valueOf keeps the text unchanged; an id stays a string and is not parsed as a
			// number.
			node.getChild("id").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudFriendListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudFriendListResponse> ctx) {
					
					((CloudFriendItem)ctx.tempObject) .id = String.valueOf(body);
				}
			});
			node.getChild("uid").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudFriendListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudFriendListResponse> ctx) {
					
					((CloudFriendItem)ctx.tempObject) .uid = String.valueOf(body);
				}
			});
			node.getChild("frienduid").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudFriendListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudFriendListResponse> ctx) {
					
					((CloudFriendItem)ctx.tempObject) .frienduid = String.valueOf(body);
				}
			});
			node.getChild("nickname").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudFriendListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudFriendListResponse> ctx) {
					
					((CloudFriendItem)ctx.tempObject) .nickname = String.valueOf(body);
				}
			});
			node.getChild("email").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudFriendListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudFriendListResponse> ctx) {
					
					((CloudFriendItem)ctx.tempObject) .email = String.valueOf(body);
				}
			});
			node.getChild("photopathencodedurl").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudFriendListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudFriendListResponse> ctx) {
					
					((CloudFriendItem)ctx.tempObject) .photopathencodedurl = String.valueOf(body);
				}
			});
			 
			
			//parent
			node = friendlistElement;
			// node points back at friendlist here, so these listeners match its direct children
			// and not the fields of an item.
			node.getChild("total").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudFriendListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudFriendListResponse> ctx) {
					
					// Integer.valueOf turns "25" into 25 but throws NumberFormatException on empty
					// or non-numeric text.
					ctx.resp.total = Integer.valueOf(body);
				}
			});
			
			node.getChild("start").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudFriendListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudFriendListResponse> ctx) {
					
					// start follows the same numeric rule as total.
					ctx.resp.start = Integer.valueOf(body);
				}
			});
			
			node.getChild("count").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudFriendListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudFriendListResponse> ctx) {
					
					ctx.resp.count = Integer.valueOf(body);
				}
			});
			
			node.getChild("orderby").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudFriendListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudFriendListResponse> ctx) {
					
					// The sort field and direction are stored as raw text, without any check.
					ctx.resp.orderby = String.valueOf(body);
				}
			});
			
			node.getChild("orderdir").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudFriendListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudFriendListResponse> ctx) {
					
					ctx.resp.orderdir = String.valueOf(body);
				}
			});
		}
	}
	
	 
}
