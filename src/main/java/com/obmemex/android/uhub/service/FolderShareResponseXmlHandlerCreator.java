/*
 * Registers parse callbacks on the root element so that a reply holding a shareitem element fills
 * one FolderSharingItem on a FolderSharingResponse. The item is created when shareitem opens and
 * is stored on ctx.resp.folderSharingItem. Each child element's text is then copied into the
 * matching field when that child closes. Every callback reads and writes only through the
 * ResponseContext the parser passes in, so the callbacks keep no state of their own between
 * parses.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.ElementListener;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.uhub.model.FolderSharingItem;
import com.obmemex.android.uhub.model.FolderSharingResponse;

import org.xml.sax.Attributes;

/**
 * ResponseContext<FolderSharingResponse> handler population for Folder Share.
 */
public class FolderShareResponseXmlHandlerCreator extends ResponseXMLHandlerCreator {

  /**
   * Created when the class loads, which runs the constructor below and attaches all of the
   * listeners to this instance's root.
   */
  public static FolderShareResponseXmlHandlerCreator instance = new FolderShareResponseXmlHandlerCreator();

  public FolderShareResponseXmlHandlerCreator() {

      Element shareitem = root.getChild("shareitem");
      // If no shareitem node comes back, there is nothing to attach to, so setup stops and this
      // creator registers no listeners at all.
      if(shareitem == null) return;

      // Only the opening of shareitem does work; the item has to exist before any child text
      // arrives, because every child listener below writes into it.
      shareitem.setElementListener(new ElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void start(Attributes attributes,
                  ResponseContext<FolderSharingResponse> ctx) {

              // Each shareitem start replaces the previous item, so if a reply holds several
              // shareitem elements, only the last one survives on the response.
              ctx.resp.folderSharingItem = new FolderSharingItem();

          }

          // Closing shareitem needs no step, because the item was already placed on the response
          // when the element opened.
          @Override
          public void end(ResponseContext<FolderSharingResponse> ctx) {

          }
      });

      // Each child listener dereferences ctx.resp.folderSharingItem, so it depends on the
      // shareitem start above having run for the same context.
      shareitem.getChild("id").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              // String.valueOf turns a null body into the four-letter text "null" rather than a
              // null field; the same conversion applies to every field below.
              ctx.resp.folderSharingItem.id = String.valueOf(body);

          }
      });

      shareitem.getChild("state").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              ctx.resp.folderSharingItem.state = String.valueOf(body);

          }
      });

      shareitem.getChild("permission").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              ctx.resp.folderSharingItem.permission = String.valueOf(body);

          }
      });

      // Dates are stored as the raw element text; nothing here parses or checks their format.
      shareitem.getChild("createdate").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              ctx.resp.folderSharingItem.createdate = String.valueOf(body);

          }
      });

      shareitem.getChild("updatedate").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              ctx.resp.folderSharingItem.updatedate = String.valueOf(body);

          }
      });

      shareitem.getChild("userid").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              ctx.resp.folderSharingItem.userid = String.valueOf(body);

          }
      });

      shareitem.getChild("shareeemail").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              // The sharee's email address is copied as text without any format check.
              ctx.resp.folderSharingItem.shareeemail = String.valueOf(body);

          }
      });

      shareitem.getChild("ownerid").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              ctx.resp.folderSharingItem.ownerid = String.valueOf(body);

          }
      });

      shareitem.getChild("itemid").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              ctx.resp.folderSharingItem.itemid = String.valueOf(body);

          }
      });

      // Access dates follow the same raw-text rule as the create and update dates.
      shareitem.getChild("firstaccessdate").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              ctx.resp.folderSharingItem.firstaccessdate = String.valueOf(body);

          }
      });

      shareitem.getChild("lastaccessdate").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              ctx.resp.folderSharingItem.lastaccessdate = String.valueOf(body);

          }
      });

      shareitem.getChild("nickname").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              ctx.resp.folderSharingItem.nickname = String.valueOf(body);

          }
      });

      shareitem.getChild("sharee").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              ctx.resp.folderSharingItem.sharee = String.valueOf(body);

          }
      });

      // Last field copied; once shareitem closes, the item holds every child value that appeared
      // in the reply.
      shareitem.getChild("photopathencodedurl").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingResponse> ctx) {

              ctx.resp.folderSharingItem.photopathencodedurl = String.valueOf(body);

          }
      });


  }
}
