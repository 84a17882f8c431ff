/*
 * Registers listeners that fill a CloudSharerListResponse from a sharerlist XML response. The
 * total is read from a direct child of sharerlist, and each sharerlist/list/cloudsharer element
 * creates a CloudSharerItem that is appended to ctx.resp.items and held in ctx.tempObject.
 * End-text listeners on that element's children copy userid, email, nickname, photourl, shareid
 * and shareresource into the current item.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.common.xml.StartElementListener;
import com.obmemex.android.uhub.model.CloudSharerItem;
import com.obmemex.android.uhub.model.CloudSharerListResponse;

import org.xml.sax.Attributes;

public class CloudSharerListResponseXmlHandlerCreator extends ResponseXMLHandlerCreator{
 /**
  * Created at class load, which runs the constructor and builds the tree once.
  */
 public static CloudSharerListResponseXmlHandlerCreator instance = new CloudSharerListResponseXmlHandlerCreator();
 
	public CloudSharerListResponseXmlHandlerCreator(){
		// With no sharerlist child nothing is registered.
		Element sharelistElement = root.getChild("sharerlist");
		if(sharelistElement != null)
		{
			Element cloudsharerElement = sharelistElement.getChild("list").getChild("cloudsharer");
			Element node = sharelistElement;
			// total is the only response-level field; Integer.valueOf throws on non-numeric text.
			node.getChild("total").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudSharerListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudSharerListResponse> ctx) {
					ctx.resp.total = Integer.valueOf(body);
				}
			});
			// From here on, listeners attach to the item element rather than to sharerlist.
			node = cloudsharerElement;
			node.setStartElementListener(new StartElementListener<ResponseContext<CloudSharerListResponse>>() {


				@Override
				public void start(Attributes attributes,
						ResponseContext<CloudSharerListResponse> ctx) {
					
					// The item is added at the start tag, so the child field listeners write into
					// the most recent sharer.
					CloudSharerItem item = new  CloudSharerItem();
					
					ctx.resp.items.add(item);
					
					ctx.tempObject = item;
					
				}
			});

			// Each field listener casts tempObject, so it relies on the enclosing cloudsharer
			// start having run.
			node.getChild("userid").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudSharerListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudSharerListResponse> ctx) {
					((CloudSharerItem) (ctx.tempObject)).userid = String.valueOf(body);
				}
			});

			node.getChild("email").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudSharerListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudSharerListResponse> ctx) {
					((CloudSharerItem) (ctx.tempObject)).email = String.valueOf(body);

				}
			});

			node.getChild("nickname").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudSharerListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudSharerListResponse> ctx) {
					((CloudSharerItem) (ctx.tempObject)).nickname = String.valueOf(body);

				}
			});

			node.getChild("photourl").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudSharerListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudSharerListResponse> ctx) {
					((CloudSharerItem) (ctx.tempObject)).photourl = String.valueOf(body);
				}
			});

			node.getChild("shareid").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudSharerListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudSharerListResponse> ctx) {
					((CloudSharerItem) (ctx.tempObject)).shareid = String.valueOf(body);
				}
			});


			node.getChild("shareresource").setEndTextElementListener(new EndTextElementListener<ResponseContext<CloudSharerListResponse>>() {

				@Override
				public void end(String body,
						ResponseContext<CloudSharerListResponse> ctx) {
					((CloudSharerItem) (ctx.tempObject)).shareresource = String.valueOf(body);
				}
			});


		}
		
	}


}
