/*
 * Builds, once per media type, a tree of SAX element listeners that turns an item-info XML
 * response into an Item object stored in ResponseContext.resp.item. getInstance hands out one of
 * the prebuilt static instances, each built by handlerCreator, which attaches listeners to the
 * inherited root element. During a parse, the start of clouditem creates a fresh item of the class
 * chosen for the media type, and the end of each child element writes its text into one field. For
 * AUDIO, VIDEO and FOLDER, a metadata element parsed after clouditem passes the item through
 * ctx.tempObject so its children can fill subclass fields. The listeners hold no parse state of
 * their own; everything lives in the ResponseContext handed to them.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.BeanUtils;
import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.ElementListener;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.uhub.model.FolderItem;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemResponse;
import com.obmemex.android.uhub.model.JukeboxItem;
import com.obmemex.android.uhub.model.MovieItem;

import org.xml.sax.Attributes;

public class ItemResponseXmlHandlerCreator extends ResponseXMLHandlerCreator{
	
	public static final String AUDIO = "AUDIO";
	public static final String VIDEO = "VIDEO";
	public static final String ITEM = "ITEM";
	public static final String FOLDER = "FOLDER";
	/**
	 * PHOTO has no instance of its own, so getInstance("PHOTO") falls through to itemInstance and
	 * parses a plain Item.
	 */
	public static final String PHOTO = "PHOTO";
	
	/**
	 * Each listener tree is built once, during class initialization, and is shared by every caller
	 * of getInstance with that media type.
	 */
	public static ItemResponseXmlHandlerCreator audioInstance = new ItemResponseXmlHandlerCreator(AUDIO);
	public static ItemResponseXmlHandlerCreator videoInstance = new ItemResponseXmlHandlerCreator(VIDEO);
	public static ItemResponseXmlHandlerCreator itemInstance = new ItemResponseXmlHandlerCreator(ITEM);
	public static ItemResponseXmlHandlerCreator folderInstance = new ItemResponseXmlHandlerCreator(FOLDER);
	/**
	 * Built with the same ITEM listeners as itemInstance but as a separate object, and getInstance
	 * does not return it.
	 */
	public static ItemResponseXmlHandlerCreator instance = new ItemResponseXmlHandlerCreator();
	
	public static ItemResponseXmlHandlerCreator getInstance(String mediaType){
		// AUDIO and VIDEO match in any letter case, but FOLDER matches only exactly, so "folder"
		// or "Folder" gets itemInstance, which creates a plain Item and has no totalsizeoffile
		// listener. Any other string also maps to itemInstance, and a null mediaType throws
		// NullPointerException at the first equalsIgnoreCase.
		return mediaType.equalsIgnoreCase(AUDIO) ? audioInstance : mediaType.equalsIgnoreCase(VIDEO) ? videoInstance : mediaType.equals(FOLDER) ? folderInstance : itemInstance;
	}

	private ItemResponseXmlHandlerCreator(String mediaType) {
		super();
		// root comes from the superclass and is used right after super(), so the listeners are
		// attached exactly once per instance.
		handlerCreator(mediaType);
	}
	
	private ItemResponseXmlHandlerCreator() {
		super();
		handlerCreator(ITEM);
	}
	
	private void handlerCreator(String mediaType) {
		// Declared final so the anonymous start listener can capture it; it is the class
		// instantiated each time a clouditem element opens.
		final Class<? extends Item> itemType;

		// The mapping ignores case, e.g. "video" selects MovieItem, so the metadata casts further
		// down match the object created here.
		if (mediaType.equalsIgnoreCase(AUDIO))
			itemType = JukeboxItem.class;
		else if (mediaType.equalsIgnoreCase(VIDEO))
			itemType = MovieItem.class;
		else if (mediaType.equalsIgnoreCase(ITEM))
			itemType = Item.class;
		else if (mediaType.equalsIgnoreCase(FOLDER))
			itemType = FolderItem.class;
		else
			itemType = null;
		// clouditem is looked up on root; each of its children below fills one field of
		// ctx.resp.item when that child's closing tag is read.
		Element node = root.getChild("clouditem");
		node.setElementListener(new ElementListener<ResponseContext<ItemResponse>>(){

			// Nothing to finish: the filled item simply stays in ctx.resp.item for the caller to
			// read.
			public void end(
					ResponseContext<ItemResponse> ctx) {
			}

			public void start(Attributes attributes,
					ResponseContext<ItemResponse> ctx) {
				// A new instance replaces ctx.resp.item at every clouditem start, so the field
				// listeners depend on this having run first. newInstance needs an accessible
				// no-argument constructor; if it fails, the error is only printed and resp.item
				// keeps whatever it held before.
				try {
					ctx.resp.item = itemType.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}});
		
		node.getChild("name").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				// String.valueOf keeps the text as is; a null body would be stored as the
				// four-character string "null".
				ctx.resp.item.name = String.valueOf(body);
			}});
		
		node.getChild("id").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.id = String.valueOf(body);
			}});
		
		node.getChild("status").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.status = String.valueOf(body);
			}});
		
		node.getChild("mediatype").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.mediatype = String.valueOf(body);
			}});
		
		node.getChild("physicalpath").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.physicalpath = String.valueOf(body);
			}});
		
		node.getChild("logicalpath").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.logicalpath = String.valueOf(body);
			}});
		
		node.getChild("hierarchylevel").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				// Integer.valueOf turns "3" into 3 but throws NumberFormatException on empty or
				// non-numeric text such as "" or "2a", and nothing here catches it.
				ctx.resp.item.hierarchylevel = Integer.valueOf(body);
			}});
		
		node.getChild("parentid").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.parentid = String.valueOf(body);
			}});
		
		node.getChild("structuraltype").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.structuraltype = String.valueOf(body);
			}});
		
		node.getChild("availability").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.availability = BeanUtils.Boolean.valueOf(body);
			}});
		
		node.getChild("filesize").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				// Parsed as Long so sizes above Integer.MAX_VALUE, e.g. "3000000000", still fit;
				// empty text throws NumberFormatException.
				ctx.resp.item.filesize = Long.valueOf(body);
			}});
		
		node.getChild("orgpath").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.orgpath = String.valueOf(body);
			}});
		
		node.getChild("orgcreatedate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.orgcreatedate = String.valueOf(body);
			}});
		
		node.getChild("orgupdatedate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.orgupdatedate = String.valueOf(body);
			}});
		
		node.getChild("audiostreamencodedurl").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.audiostreamencodedurl = String.valueOf(body);
			}});
		
		node.getChild("accesslevel").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				ctx.resp.item.accesslevel = String.valueOf(body);
			}});
		
		node.getChild("sharestate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				// Only "Y" in any case counts as shared: "y" gives true, while "N", "yes" or empty
				// text give false.
				if ("Y".equalsIgnoreCase(String.valueOf(body))){
					ctx.resp.item.sharestate = true;
					
				} else {
					ctx.resp.item.sharestate = false;
				}
				
			}});
		
		node.getChild("groupsharestate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				// Same rule as sharestate: only "Y" or "y" sets true, and every other text sets
				// false.
				if ("Y".equalsIgnoreCase(String.valueOf(body))){
					ctx.resp.item.groupsharestate = true;
					
				} else {
					ctx.resp.item.groupsharestate = false;
				}
				
			}});
		
		// The listener is attached only when getChild returns an element; otherwise email text in
		// the response is not read.
		if(node.getChild("email") != null){
			node.getChild("email").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					ctx.resp.item.email = String.valueOf(body);
				}});
		}
			
		if(node.getChild("usernickname") != null) 
		{
		node.getChild("usernickname").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

			public void end(String body,
					ResponseContext<ItemResponse> ctx) {
				// A null body leaves usernickname unchanged instead of storing the string "null".
				if (body != null){
					ctx.resp.item.usernickname = String.valueOf(body);
				}
			}});
	}
		// metadata is looked up on root, not under clouditem, so in the response it is a sibling
		// that has to come after clouditem.
		if (mediaType.equalsIgnoreCase(VIDEO)) {
			node = root.getChild("metadata");
			node.setElementListener(new ElementListener<ResponseContext<ItemResponse>>(){

				public void end(
						ResponseContext<ItemResponse> ctx) {
					// Puts the same object back into resp.item, so the caller sees one item
					// carrying both the clouditem fields and the metadata fields.
					ctx.resp.item = (Item) ctx.tempObject;
				}

				public void start(Attributes attributes,
						ResponseContext<ItemResponse> ctx) {
					// Copies the item created under clouditem into tempObject. With this instance
					// that item is a MovieItem, so the casts below hold; if no clouditem was
					// parsed first, the field writes throw NullPointerException.
					ctx.tempObject = ctx.resp.item;
				}});
			
			node.getChild("duration").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((MovieItem) ctx.tempObject).duration = String.valueOf(body);
				}});
			
			node.getChild("width").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				// Integer.valueOf, e.g. "1920" gives 1920; non-numeric or empty text throws
				// NumberFormatException.
				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((MovieItem) ctx.tempObject).width = Integer.valueOf(body);
				}});
			
			node.getChild("height").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((MovieItem) ctx.tempObject).height = Integer.valueOf(body);
				}});
			
			node.getChild("title").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((MovieItem) ctx.tempObject).title = String.valueOf(body);
				}});
			
			node.getChild("vcodec").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((MovieItem) ctx.tempObject).vcodec = String.valueOf(body);
				}});
			
			node.getChild("acodec").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((MovieItem) ctx.tempObject).acodec = String.valueOf(body);
				}});
			
			node.getChild("vbitrate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((MovieItem) ctx.tempObject).vbitrate = String.valueOf(body);
				}});
			
			node.getChild("abitrate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((MovieItem) ctx.tempObject).abitrate = String.valueOf(body);
				}});
			
			node.getChild("thumbnailencodedurl").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((MovieItem) ctx.tempObject).thumbnailencodedurl = String.valueOf(body);
				}});
			
			// This is metadata/status, a different path from clouditem/status, and it is written
			// through the MovieItem cast.
			node.getChild("status").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((MovieItem) ctx.tempObject).status = String.valueOf(body);
				}});



		}
		// Same tempObject pattern as the VIDEO block, with the item cast to JukeboxItem, which
		// this instance creates for each clouditem.
		if (mediaType.equalsIgnoreCase(AUDIO)) {
			node = root.getChild("metadata");
			node.setElementListener(new ElementListener<ResponseContext<ItemResponse>>(){

				public void end(
						ResponseContext<ItemResponse> ctx) {
					ctx.resp.item = (Item) ctx.tempObject;
				}

				public void start(Attributes attributes,
						ResponseContext<ItemResponse> ctx) {
					ctx.tempObject = ctx.resp.item;
				}});
			
			node.getChild("duration").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).duration = String.valueOf(body);
				}});
			
			node.getChild("title").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).title = String.valueOf(body);
				}});
			
			node.getChild("artist").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).artist = String.valueOf(body);
				}});
			
			node.getChild("albumartist").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).albumartist = String.valueOf(body);
				}});
			
			node.getChild("album").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).album = String.valueOf(body);
				}});
			
			node.getChild("composer").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).composer = String.valueOf(body);
				}});
			
			node.getChild("genre").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).genre = String.valueOf(body);
				}});
			
			node.getChild("yearofrelease").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				// The yearofrelease text goes into the field named yearoFrelease and stays a
				// string.
				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).yearoFrelease = String.valueOf(body);
				}});
			
			node.getChild("lyrics").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).lyrics = String.valueOf(body);
				}});
			
			node.getChild("trackno").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).trackno = Integer.valueOf(body);
				}});
			
			// nooftrack is kept as text, while trackno, discno and noofdisc are parsed with
			// Integer.valueOf and throw on non-numeric input.
			node.getChild("nooftrack").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).nooftrack = String.valueOf(body);
				}});
			
			node.getChild("discno").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).discno = Integer.valueOf(body);
				}});
			
			node.getChild("noofdisc").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).noofdisc = Integer.valueOf(body);
				}});
			
			node.getChild("bitrate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).bitrate = Integer.valueOf(body);
				}});
			
			node.getChild("samplerate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).samplerate = Integer.valueOf(body);
				}});
			
			node.getChild("frontcover").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).frontcover = String.valueOf(body);
				}});
			
			node.getChild("frontcoverencodedurl").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((JukeboxItem) ctx.tempObject).frontcoverencodedurl = String.valueOf(body);
				}});



		}
		
		// Folders get one metadata field, totalsizeoffile, parsed with Long.valueOf into the
		// FolderItem created under clouditem.
		if (mediaType.equalsIgnoreCase(FOLDER)) {
			node = root.getChild("metadata");
			node.setElementListener(new ElementListener<ResponseContext<ItemResponse>>(){

				public void end(
						ResponseContext<ItemResponse> ctx) {
					ctx.resp.item = (Item) ctx.tempObject;
				}

				public void start(Attributes attributes,
						ResponseContext<ItemResponse> ctx) {
					ctx.tempObject = ctx.resp.item;
				}});
			
			node.getChild("totalsizeoffile").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemResponse>>(){

				public void end(String body,
						ResponseContext<ItemResponse> ctx) {
					((FolderItem) ctx.tempObject).totalsizeoffile = Long.valueOf(body);
				}});

		}
	}
}
