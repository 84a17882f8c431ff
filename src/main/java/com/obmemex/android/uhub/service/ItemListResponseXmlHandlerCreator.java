/*
 * Builds, for each kind of list response, a tree of XML element listeners that parses the response
 * into an ItemListResponse. The constructor maps an item type to its element names and item class,
 * then hangs listeners off the inherited root: one branch for the plain item list and, for most
 * types, a second branch for per-item metadata. During parsing, every listener reads and writes a
 * shared ResponseContext. The response holds the items list, the id-to-item map and the header
 * numbers, and tempObject holds the object that child text elements are copied into. getInstance
 * hands out one prebuilt instance per list type.
 */
package com.obmemex.android.uhub.service;

import android.util.Log;

import com.obmemex.android.common.xml.BeanUtils;
import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.EndElementListener;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.common.xml.StartElementListener;
import com.obmemex.android.uhub.model.Item;
import com.obmemex.android.uhub.model.ItemListResponse;
import com.obmemex.android.uhub.model.JukeboxItem;
import com.obmemex.android.uhub.model.MovieItem;
import com.obmemex.android.uhub.model.PhotoItem;
import com.obmemex.android.uhub.model.VideoItem;
import com.obmemex.android.uhub.model.VideoStreamData;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;

/**
 * Each instance is configured once in its constructor and is not changed afterwards; one instance
 * serves every response of its list type, with all per-parse state kept in the ResponseContext
 * passed to the listeners.
 */
public class ItemListResponseXmlHandlerCreator extends ResponseXMLHandlerCreator {
	/**
	 * Built eagerly when the class is initialised, one per distinct element layout, so each
	 * listener tree is constructed only once; every name passed here is one the constructor
	 * accepts, so none of these initialisers throws.
	 */
	public static ResponseXMLHandlerCreator audiolistInstance = new ItemListResponseXmlHandlerCreator("audiolist2");
	public static ResponseXMLHandlerCreator videoListInstance = new ItemListResponseXmlHandlerCreator("videolist");
	private static ResponseXMLHandlerCreator itemListInstance = new ItemListResponseXmlHandlerCreator("itemlist");
	private static ResponseXMLHandlerCreator audioListFolderInstance = new ItemListResponseXmlHandlerCreator("audiolistbyfolder");
	private static ResponseXMLHandlerCreator imageListInstance = new ItemListResponseXmlHandlerCreator("imagelist");
	private static ResponseXMLHandlerCreator videoListByfolderInstance = new ItemListResponseXmlHandlerCreator("videolistbyfolder");
	private static ResponseXMLHandlerCreator metadatavideostreamlist = new ItemListResponseXmlHandlerCreator("videostreamlist");

	/**
	 * Maps a request type to its shared creator, folding the share variants and searchitem onto
	 * the same instance as their base type, e.g. "shareaudiolistbyfolder" gets
	 * audioListFolderInstance. A null itemType throws NullPointerException at the first equals
	 * call, and any other unmatched string throws IllegalArgumentException.
	 */
	public static ResponseXMLHandlerCreator getInstance(String itemType) {
		ResponseXMLHandlerCreator ret;
		if (itemType.equals("audiolist2") || itemType.equals("shareaudiolist")) {
			ret = audiolistInstance;
		} else if (itemType.equals("videolist")|| "sharevideolist".equalsIgnoreCase(itemType)) {
			ret = videoListInstance;
		} else if (itemType.equals("itemlist") || itemType.equals("searchitem")|| itemType.equals("shareitemlist")) {
			ret = itemListInstance;
		} else if (itemType.equals("audiolistbyfolder")|| itemType.equals("shareaudiolistbyfolder")) {
			ret = audioListFolderInstance;
		} else if (itemType.equals("imagelist") || itemType.equals("shareimagelist")) {
			ret = imageListInstance;
		} else if (itemType.equals("videolistbyfolder")|| "sharevideolistbyfolder".equalsIgnoreCase(itemType)) {
			ret = videoListByfolderInstance;
		}else if (itemType.equals("videostreamlist")) {
			ret = metadatavideostreamlist;
		} else {
			throw new IllegalArgumentException("illegal itemType:" + itemType);
		}
		return ret;
	}

	/**
	 * Chooses the list element name, the item list element name, the optional metadata element
	 * names and the concrete Item class from itemType, then registers the listeners. Child names
	 * are looked up under the inherited root, so a list type's XML must nest as root > list > item
	 * list > clouditem, and optionally root > list > metadata list > metadata element.
	 */
	public ItemListResponseXmlHandlerCreator(String itemType) {
		Log.d("ItemListResponseXmlHandlerCreator", "itemType="+itemType);
		String listNodeName = null;
		// Every branch except itemlist/searchitem uses "clouditemlist"; the assignments of the
		// same value inside some branches leave it unchanged.
		String cloudItemListName = "clouditemlist";
		// These stay null for itemlist and searchitem, which is what later skips the whole
		// metadata branch for those types.
		String listMetaDataNodeName = null;
		String metaDataNodeName = null;

		// Captured by the anonymous listeners and instantiated reflectively for each item, so it
		// must name a class with an accessible no-argument constructor.
		final Class<? extends Item> clazz;

		// Audio lists put their metadata under metadataaudiolist/metadataaudio and build
		// JukeboxItem objects; audiolistbyfolder differs only in using "itemlist" as the outer
		// element.
		if (itemType.equals("audiolist2")) {
			listNodeName = "audiolist";
			listMetaDataNodeName = "metadataaudiolist";
			metaDataNodeName = "metadataaudio";
			clazz = JukeboxItem.class;

		} else if (itemType.equals("videolist")) {
			listNodeName = "videolist";
			listMetaDataNodeName = "metadatavideolist";
			metaDataNodeName = "metadatavideo";
			clazz = MovieItem.class;
		}else if (itemType.equals("videolistbyfolder")) {
			listNodeName = "itemlist";
			cloudItemListName = "clouditemlist";
			listMetaDataNodeName = "metadatavideolist";
			metaDataNodeName = "metadatavideo";
			clazz = MovieItem.class;
		} else if (itemType.equals("itemlist") || itemType.equals("searchitem")) {
			listNodeName = "itemlist";
			cloudItemListName = "list";
			clazz = Item.class;
		} else if (itemType.equals("audiolistbyfolder")) {
			listNodeName = "itemlist";
			listMetaDataNodeName = "metadataaudiolist";
			metaDataNodeName = "metadataaudio";
			clazz = JukeboxItem.class;
		} else if (itemType.equals("imagelist") || itemType.equals("shareimagelist")) {
			listNodeName = "itemlist";
			listMetaDataNodeName = "metadataphotolist";
			metaDataNodeName = "metadataphoto";
			clazz = PhotoItem.class;
		} else if (itemType.equals("videostreamlist")) {
			// The outer element and the metadata list element share the name
			// "metadatavideostreamlist", so the metadata listeners sit on a nested element of the
			// same name inside the outer one.
			listNodeName = "metadatavideostreamlist";
			 cloudItemListName = "clouditemlist";
			listMetaDataNodeName = "metadatavideostreamlist";
			metaDataNodeName = "metadatavideostream";
			clazz = VideoItem.class;
		} else {
			// Reached for any name not handled above, for example "shareaudiolist", which only
			// getInstance accepts.
			throw new IllegalArgumentException("illegal itemType:" + itemType);
		}

		// setStartElementListener for list node 
		Element listNode = root.getChild(listNodeName);
		// The outer list element and the item list element get listeners whose bodies set no
		// state; all data is taken from their children.
		listNode.setStartElementListener(new StartElementListener(){
			@Override public void start(Attributes attr, Object context) {
				// do nothing
			}
		});
		// For itemlist and searchitem this resolves to a child named "list"; for all other types
		// it is "clouditemlist".
		Element cloudItemListNode = listNode.getChild(cloudItemListName);
		cloudItemListNode.setStartElementListener(new StartElementListener(){
			@Override public void start(Attributes attr, Object context) {
				// do nothing
			}
		});
		// Header numbers are parsed with Integer.valueOf, so a body such as "120" gives 120, while
		// an empty or non-numeric body throws NumberFormatException out of the listener.
		listNode.getChild("total").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override public void end(String body, ResponseContext<ItemListResponse> context) {
				context.resp.total = Integer.valueOf(body);
			}
		});

		listNode.getChild("start").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override public void end(String body, ResponseContext<ItemListResponse> context) {
				context.resp.start = Integer.valueOf(body);
			}
		});

		listNode.getChild("count").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override public void end(String body, ResponseContext<ItemListResponse> context) {
				context.resp.count = Integer.valueOf(body);
			}
		});

		listNode.getChild("orderby").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override public void end(String body, ResponseContext<ItemListResponse> context) {
				// String.valueOf on a String returns the same text, or the four characters "null"
				// if body is null, so these fields never end up holding a null reference from a
				// null body.
				context.resp.orderby = String.valueOf(body);
			}
		});

		listNode.getChild("orderdir").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override public void end(String body, ResponseContext<ItemListResponse> context) {
				context.resp.orderdir = String.valueOf(body);
			}
		});

		// setStartElementListener for item
		Element node = cloudItemListNode.getChild("clouditem");
		// Each clouditem start creates a new item of the configured class, appends it to items in
		// document order and, when the id attribute is present, indexes it in itemsMap. It then
		// makes the item the current tempObject, so the text listeners below write into it.
		node.setStartElementListener(new StartElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void start(Attributes attr, ResponseContext<ItemListResponse> context) {
				String id = attr.getValue("id");
				Item item = null;
				try {
					// Does not consult itemsMap first: a second clouditem with the same id adds
					// another object to items and replaces the earlier map entry.
					item = clazz.newInstance();
					item.id = id;
					context.resp.items.add(item);
					// Only a missing attribute is skipped here; an empty id "" is still used as a
					// map key.
					if (id != null) {
						context.resp.itemsMap.put(id, item);
					}
				} catch (IllegalAccessException e) {
					Log.e("PCCW_uHub", "exception when create instance of:" + clazz, e);
				} catch (InstantiationException e) {
					Log.e("PCCW_uHub", "exception when create instance of:" + clazz, e);
				}
				// tempObject is overwritten at each clouditem start, so the child listeners always
				// fill the most recently started item.
				context.tempObject = item;
			}
		});

		// Each child listener casts tempObject to Item, so it relies on the clouditem start
		// listener having run first for the enclosing element.
		node.getChild("name").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).name = String.valueOf(body);
			}
		});

		// A child id element replaces the id taken from the attribute on the object only; the
		// itemsMap key stays the attribute value. For example, attribute id="a1" with child
		// <id>b2</id> gives item.id "b2" stored under key "a1".
		node.getChild("id").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).id = String.valueOf(body);
			}
		});

		node.getChild("status").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).status = String.valueOf(body);
			}
		});

		node.getChild("mediatype").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).mediatype = String.valueOf(body);
			}
		});

		node.getChild("userid").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).userid = String.valueOf(body);
			}
		});

		node.getChild("spaceid").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).spaceid = String.valueOf(body);
			}
		});

		node.getChild("physicalpath").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).physicalpath = String.valueOf(body);
			}
		});

		node.getChild("logicalpath").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).logicalpath = String.valueOf(body);
			}
		});

		// Parsed with Integer.valueOf, so an empty body throws NumberFormatException.
		node.getChild("hierarchylevel").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).hierarchylevel = Integer.valueOf(body);
			}
		});

		node.getChild("parentid").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).parentid = String.valueOf(body);
			}
		});

		node.getChild("structuraltype").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).structuraltype = String.valueOf(body);
			}
		});


		// The text-to-boolean conversion is delegated to BeanUtils.Boolean.valueOf.
		node.getChild("availability").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).availability = BeanUtils.Boolean.valueOf(body);
			}
		});

		// Parsed as a Long, so sizes beyond the int range, e.g. "5000000000", are kept intact.
		node.getChild("filesize").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).filesize = Long.valueOf(body);
			}
		});

		node.getChild("orgpath").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).orgpath = String.valueOf(body);
			}
		});

		node.getChild("orgcreatedate").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).orgcreatedate = String.valueOf(body);
			}
		});

		node.getChild("orgupdatedate").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).orgupdatedate = String.valueOf(body);
			}
		});

		node.getChild("thumbnail").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).thumbnail = String.valueOf(body);
			}
		});

		node.getChild("thumbnailencodedurl").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).thumbnailencodedurl = String.valueOf(body);
			}
		});

		node.getChild("audiostreamencodedurl").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).audiostreamencodedurl = String.valueOf(body);
			}
		});

		node.getChild("accesslevel").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).accesslevel = String.valueOf(body);
			}
		});

		node.getChild("sharestate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				// Case-insensitive match on "Y": "Y" and "y" give true, and any other text,
				// including "N", an empty body or the string "null", gives false.
				if ("Y".equalsIgnoreCase(String.valueOf(body))) {
					((Item)context.tempObject).sharestate = true;
				} else {
					((Item)context.tempObject).sharestate = false;
				}
			}
		});

		node.getChild("groupsharestate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				// Same rule as sharestate: only "Y" in either case sets the flag.
				if ("Y".equalsIgnoreCase(String.valueOf(body))) {
					((Item)context.tempObject).groupsharestate = true;
				} else {
					((Item)context.tempObject).groupsharestate = false;
				}
			}
		});

		node.getChild("createdate").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).createdate = String.valueOf(body);
			}
		});

		node.getChild("updatedate").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
			@Override
			public void end(String body,ResponseContext<ItemListResponse> context) {
				((Item)context.tempObject).updatedate = String.valueOf(body);
			}
		});

		// The listener is attached only when getChild returns a non-null element; the same guard
		// is used for usernickname below.
		if(node.getChild("email")!=null){

			node.getChild("email").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
				@Override
				public void end(String body,ResponseContext<ItemListResponse> context) {
					((Item)context.tempObject).email = String.valueOf(body);
				}
			});
		}

		if(node.getChild("usernickname")!=null){

			node.getChild("usernickname").setEndTextElementListener( new EndTextElementListener<ResponseContext<ItemListResponse>>() {
				@Override
				public void end(String body,ResponseContext<ItemListResponse> context) {
					((Item)context.tempObject).usernickname = String.valueOf(body);
				}
			});

		}


		// setStartElementListener for metadataitem
		if (listMetaDataNodeName != null) {
			// The metadata branch is a sibling of the item list under the outer list element. Its
			// elements carry extra per-item fields and are merged into the items created above
			// when the ids match.
			Element metaListNode = listNode.getChild(listMetaDataNodeName);
			metaListNode.setStartElementListener(new StartElementListener(){
				@Override
				public void start(Attributes attr, Object context) {
					// do nothing
				}
			});

			node = metaListNode.getChild(metaDataNodeName);
			// Each metadata element first tries to reuse the item already read from a clouditem
			// with the same id, so the list metadata and the clouditem data end up on one object.
			// A new item is created only when no match exists.
			node.setStartElementListener(new StartElementListener<ResponseContext<ItemListResponse>>() {
				@Override
				public void start(Attributes attr, ResponseContext<ItemListResponse> context) {
					String id = attr.getValue("id");
					Item theItem = null;
					// first retrieve the item from map
					if (StringUtils.isNotBlank(id)) {
						// The lookup only finds items whose clouditem start has already run, so
						// the merge depends on the clouditem element for an id coming before its
						// metadata element in the document.
						theItem = context.resp.itemsMap.get(id);
					}
					if (theItem == null) {
						try {
							theItem = clazz.newInstance();
							theItem.id = id;
							// The new item is also appended to items, so a metadata element
							// without a matching clouditem still appears in the result list.
							context.resp.items.add(theItem);
							// Unlike the clouditem path, blank ids are not indexed here.
							if (StringUtils.isNotBlank(id)) {
								context.resp.itemsMap.put(id, theItem);
							}
						} catch (IllegalAccessException e) {
							Log.e("PCCW_uHub", "exception when create instance of:"+ clazz, e);
						} catch (InstantiationException e) {
							Log.e("PCCW_uHub", "exception when create instance of:"+ clazz, e);
						}
					}

					// For video stream lists the current object is a new VideoStreamData rather
					// than the item. It is stored in the item's streamDataMap under the formatid
					// attribute, so one VideoItem can collect several streams, e.g. ids "7"/"7"
					// with formatids "hd" and "sd" give one item with two map entries.
					if ("videostreamlist".equals(itemType)) {
						String fortmatId = attr.getValue("formatid");
						context.tempObject = new VideoStreamData(fortmatId);
						((VideoItem) theItem).streamDataMap.put(fortmatId,(VideoStreamData) context.tempObject);
					} else {
						// For every other type, metadata child fields are written straight onto
						// the matched or new item.
						context.tempObject = theItem;
					}
				}
			});
			// The end listener does nothing, so tempObject keeps pointing at this item or stream
			// until the next start listener replaces it.
			node.setEndElementListener(new EndElementListener<ResponseContext<ItemListResponse>>() {
				@Override
				public void end(ResponseContext<ItemListResponse> context) {
					// do nothing
				}
			});

			// The field listeners registered depend on the exact configured class; these cast
			// tempObject to MovieItem, which the start listener above guarantees for video lists.
			if (MovieItem.class == clazz) {
				node.getChild("duration").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((MovieItem)context.tempObject).duration = String.valueOf(body);
					}
				});
				// Dimensions are parsed with Integer.valueOf, so an empty or non-numeric body
				// throws NumberFormatException.
				node.getChild("width").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((MovieItem)context.tempObject).width = Integer.valueOf(body);
					}
				});
				node.getChild("height").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((MovieItem)context.tempObject).height = Integer.valueOf(body);
					}
				});
				node.getChild("title").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((MovieItem)context.tempObject).title = String.valueOf(body);
					}
				});
				node.getChild("vcodec").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((MovieItem)context.tempObject).vcodec = String.valueOf(body);
					}
				});
				node.getChild("acodec").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((MovieItem)context.tempObject).acodec = String.valueOf(body);
					}
				});
				node.getChild("vbitrate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((MovieItem)context.tempObject).vbitrate = String.valueOf(body);
					}
				});
				node.getChild("abitrate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((MovieItem)context.tempObject).abitrate = String.valueOf(body);
					}
				});
				// Because metadata elements are read after their clouditem, a value here replaces
				// the one the clouditem listener set on the same object.
				node.getChild("thumbnailencodedurl").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((MovieItem)context.tempObject).thumbnailencodedurl = String.valueOf(body);
					}
				});
				node.getChild("status").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((MovieItem)context.tempObject).status = String.valueOf(body);
					}
				});
			}
			// A separate if from the MovieItem block: classes are compared by identity, so exactly
			// one of these blocks applies for a given configured class, and plain Item lists
			// register none.
			if (JukeboxItem.class == clazz) {
				// Overwrites the id on the object only; itemsMap keeps the key taken from the
				// attribute.
				node.getChild("id").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).id = String.valueOf(body);
					}
				});
				node.getChild("duration").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).duration = String.valueOf(body);
					}
				});
				node.getChild("title").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).title = String.valueOf(body);
					}
				});
				node.getChild("artist").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).artist = String.valueOf(body);
					}
				});
				node.getChild("albumartist").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).albumartist = String.valueOf(body);
					}
				});
				node.getChild("album").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).album = String.valueOf(body);
					}
				});
				node.getChild("composer").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).composer = String.valueOf(body);
					}
				});
				node.getChild("genre").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).genre = String.valueOf(body);
					}
				});
				node.getChild("yearoFrelease").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).yearoFrelease = String.valueOf(body);
					}
				});
				node.getChild("lyrics").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).lyrics = String.valueOf(body);
					}
				});
				// trackno, discno, noofdisc, bitrate, samplerate and count are parsed as integers,
				// while nooftrack below is kept as text.
				node.getChild("trackno").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).trackno = Integer.valueOf(body);
					}
				});
				node.getChild("nooftrack").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).nooftrack = String.valueOf(body);
					}
				});
				node.getChild("discno").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).discno = Integer.valueOf(body);
					}
				});
				node.getChild("noofdisc").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).noofdisc = Integer.valueOf(body);
					}
				});
				node.getChild("bitrate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).bitrate = Integer.valueOf(body);
					}
				});
				node.getChild("samplerate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).samplerate = Integer.valueOf(body);
					}
				});
				// This count belongs to the metadata element and is stored on the item; the header
				// count on the outer list element is handled by its own listener.
				node.getChild("count").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).count = Integer.valueOf(body);
					}
				});
				node.getChild("thumbnail").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).thumbnail = String.valueOf(body);
					}
				});
				node.getChild("thumbnailencodedurl").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((JukeboxItem)context.tempObject).thumbnailencodedurl = String.valueOf(body);
					}
				});
			} else if (PhotoItem.class == clazz) {
				// For photo lists only the shooting date and count are taken from metadata; the
				// rest comes from the clouditem fields.
				node.getChild("shootingdate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((PhotoItem)context.tempObject).shootingdate = String.valueOf(body);
					}
				});
				node.getChild("count").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((PhotoItem)context.tempObject).count = Integer.valueOf(body);
					}
				});
			}else if (VideoItem.class == clazz) {
				Log.d("ItemListResponseXmlHandlerCreator", "itemClass222222222222222="+clazz);
				// Replaces the formatid given to the VideoStreamData constructor, but the
				// streamDataMap key stays the attribute value taken at element start.
				node.getChild("formatid").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((VideoStreamData)context.tempObject).formatid = String.valueOf(body);
					}
				});
				node.getChild("path").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((VideoStreamData)context.tempObject).path = String.valueOf(body);
					}
				});
				node.getChild("status").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((VideoStreamData)context.tempObject).status = String.valueOf(body);
					}
				});
				// Here tempObject is the VideoStreamData created at element start, not the
				// VideoItem, so these values describe a single stream.
				node.getChild("width").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((VideoStreamData)context.tempObject).width = Integer.valueOf(body);
					}
				});
				node.getChild("height").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((VideoStreamData)context.tempObject).height = Integer.valueOf(body);
					}
				});
				node.getChild("vcodec").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((VideoStreamData)context.tempObject).vcodec = String.valueOf(body);
					}
				});
				node.getChild("acodec").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((VideoStreamData)context.tempObject).acodec = String.valueOf(body);
					}
				});
				// Unlike the MovieItem bitrates, which are kept as text, stream bitrates are
				// parsed as integers, e.g. "800" gives 800, and empty text throws
				// NumberFormatException.
				node.getChild("vbitrate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((VideoStreamData)context.tempObject).vbitrate = Integer.valueOf(body);
					}
				});
				node.getChild("abitrate").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((VideoStreamData)context.tempObject).abitrate = Integer.valueOf(body);
					}
				});
				// The stream text is copied unchanged, with String.valueOf turning a null body
				// into "null".
				node.getChild("videostream").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((VideoStreamData)context.tempObject).videostream = String.valueOf(body);
					}
				});
				// This is the last field registered for a stream; any other child of a
				// metadatavideostream element has no listener here.
				node.getChild("videostreamencodedurl").setEndTextElementListener(new EndTextElementListener<ResponseContext<ItemListResponse>>() {
					@Override
					public void end(String body,ResponseContext<ItemListResponse> context) {
						((VideoStreamData)context.tempObject).videostreamencodedurl = String.valueOf(body);
					}
				});
			}
		}
	}
}
