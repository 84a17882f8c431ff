/*
 * Builds listeners that turn a space-list response into a SpaceListResponse. Elements directly
 * under spacelist fill the paging and sort fields, and each cloudspace element under
 * spacelist/list appends a new SpaceItem to the response's items. That item is also kept in
 * ctx.tempObject. The listeners for cloudspace's children write through a cast of tempObject, so
 * they rely on the start listener of the enclosing cloudspace having already run.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.common.xml.StartElementListener;
import com.obmemex.android.uhub.model.SpaceItem;
import com.obmemex.android.uhub.model.SpaceListResponse;

import org.xml.sax.Attributes;

public class SpaceListResponseXmlHandlerCreator extends ResponseXMLHandlerCreator {
	
	public static SpaceListResponseXmlHandlerCreator instance = 
		new SpaceListResponseXmlHandlerCreator();
	
	public SpaceListResponseXmlHandlerCreator() {
		
		Element spacelist = root.getChild("spacelist");
		// Captured before node is reassigned, because the cloudspace listeners are registered
		// under spacelist/list, not directly under spacelist.
		Element list = spacelist.getChild("list");
		
		// node is first the spacelist element for the scalar fields, and is reused further down
		// for cloudspace.
		Element node = spacelist;
		node.getChild("total").setEndTextElementListener(
			new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
				public void end(String body, ResponseContext<SpaceListResponse> ctx)
				{
					// Integer.valueOf throws NumberFormatException for an empty or non-numeric
					// body, so "" fails while "25" gives 25; start and count below behave the same
					// way.
					ctx.resp.total = Integer.valueOf(body);
				}
			});
		node.getChild("start").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						ctx.resp.start = Integer.valueOf(body);
					}
				});
		node.getChild("count").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						ctx.resp.count = Integer.valueOf(body);
					}
				});
		node.getChild("orderby").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						// Sort field and direction are kept as raw text; a null body becomes the
						// text "null".
						ctx.resp.orderby = String.valueOf(body);
					}
				});
		node.getChild("orderdir").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						ctx.resp.orderdir = String.valueOf(body);
					}
				});
		
		
		node = list.getChild("cloudspace");
		node.setStartElementListener(
			new StartElementListener<ResponseContext<SpaceListResponse>>() {
				public void start(Attributes attributes,
						ResponseContext<SpaceListResponse> ctx) {
					// The item is added to the list before any of its fields arrive, so a
					// cloudspace element with no children still yields an entry whose fields are
					// all unset.
					SpaceItem item = new SpaceItem();

					ctx.resp.items.add(item);

					// Every child listener below writes to whatever this last stored, so each
					// cloudspace's fields go to the item its own start created.
					ctx.tempObject = item;
				}
			});
		
		// Casts tempObject to SpaceItem; this and the following listeners each copy one child's
		// text into the current item.
		node.getChild("name").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						((SpaceItem)ctx.tempObject).name = String.valueOf(body);
					}
				});
		node.getChild("id").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						((SpaceItem)ctx.tempObject).id = String.valueOf(body);
					}
				});
		node.getChild("channel").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						((SpaceItem)ctx.tempObject).channel = String.valueOf(body);
					}
				});
		node.getChild("status").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						((SpaceItem)ctx.tempObject).status = String.valueOf(body);
					}
				});
		node.getChild("userid").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						((SpaceItem)ctx.tempObject).userid = String.valueOf(body);
					}
				});
		node.getChild("createdate").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						((SpaceItem)ctx.tempObject).createdate = String.valueOf(body);
					}
				});
		node.getChild("updatedate").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						((SpaceItem)ctx.tempObject).updatedate = String.valueOf(body);
					}
				});
		node.getChild("lastonlinedate").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						((SpaceItem)ctx.tempObject).lastonlinedate = String.valueOf(body);
					}
				});
		node.getChild("macaddress").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						((SpaceItem)ctx.tempObject).macaddress = String.valueOf(body);
					}
				});
		node.getChild("presentstatus").setEndTextElementListener(
				new EndTextElementListener<ResponseContext<SpaceListResponse>>(){
					public void end(String body, ResponseContext<SpaceListResponse> ctx)
					{
						((SpaceItem)ctx.tempObject).presentstatus = String.valueOf(body);
					}
				});
		
		
	}

}
