/*
 * Wires callbacks that turn a paged share-list reply into a FolderSharingListResponse. Each
 * shareitemlist/sharelist/cloudresourceshare element becomes one FolderSharingItem, and the total,
 * start, count, orderby and orderdir elements under shareitemlist fill the paging fields. The
 * current item travels in ctx.tempObject rather than in fields of this class. The start listener
 * creates the item, appends it to ctx.resp.items and parks it in tempObject, and each child's end
 * listener casts tempObject back to set one field.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.common.xml.StartElementListener;
import com.obmemex.android.uhub.model.FolderSharingItem;
import com.obmemex.android.uhub.model.FolderSharingListResponse;

import org.xml.sax.Attributes;

/**
 * FolderSharingItem List
 */
public class FolderSharingListResponseXmlHandlerCreator extends ResponseXMLHandlerCreator {

  /**
   * Created at class load, which runs the constructor and attaches all of the listeners to this
   * instance's root.
   */
  public static FolderSharingListResponseXmlHandlerCreator instance = new FolderSharingListResponseXmlHandlerCreator();

  public FolderSharingListResponseXmlHandlerCreator() {

      Element shareitemlist = root.getChild("shareitemlist");
      // If no shareitemlist node comes back, setup stops and this creator registers nothing.
      if(shareitemlist == null) return;

      // Items are matched only at the path shareitemlist > sharelist > cloudresourceshare.
      Element cloudresourceshare = shareitemlist.getChild("sharelist").getChild("cloudresourceshare");

      // Only a start listener is registered, because the item is appended to the response as soon
      // as its element opens.
      cloudresourceshare.setStartElementListener(new StartElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void start(Attributes attributes,
                  ResponseContext<FolderSharingListResponse> ctx) {

              FolderSharingItem folderSharingItem = new FolderSharingItem();
              // Appending at start keeps items in document order, and an entry with no child
              // elements still appears with its fields unset. ctx.resp.items must already exist,
              // since it is added to directly.
              ctx.resp.items.add(folderSharingItem);
              // tempObject holds the open item until the next cloudresourceshare start replaces
              // it; every child listener below casts it back to FolderSharingItem.
              ctx.tempObject = folderSharingItem;

          }


      });

      // Each child casts tempObject back, and String.valueOf turns a null body into the text
      // "null" rather than a null field.
      cloudresourceshare.getChild("id").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).id = String.valueOf(body);

          }
      });

      cloudresourceshare.getChild("state").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).state = String.valueOf(body);

          }
      });

      cloudresourceshare.getChild("permission").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).permission = String.valueOf(body);

          }
      });

      // Dates are stored as the raw element text, with no parsing.
      cloudresourceshare.getChild("createdate").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).createdate = String.valueOf(body);

          }
      });

      cloudresourceshare.getChild("updatedate").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).updatedate = String.valueOf(body);

          }
      });

      cloudresourceshare.getChild("userid").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).userid = String.valueOf(body);

          }
      });

      // The sharee's email address is copied as text without any format check.
      cloudresourceshare.getChild("shareeemail").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).shareeemail = String.valueOf(body);

          }
      });

      cloudresourceshare.getChild("ownerid").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).ownerid = String.valueOf(body);

          }
      });

      cloudresourceshare.getChild("itemid").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).itemid = String.valueOf(body);

          }
      });

      // Access dates follow the same raw-text rule as the create and update dates.
      cloudresourceshare.getChild("firstaccessdate").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).firstaccessdate = String.valueOf(body);

          }
      });

      cloudresourceshare.getChild("lastaccessdate").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).lastaccessdate = String.valueOf(body);

          }
      });

      cloudresourceshare.getChild("nickname").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).nickname = String.valueOf(body);

          }
      });

      cloudresourceshare.getChild("sharee").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).sharee = String.valueOf(body);

          }
      });

      // Last per-item field; after this, the open item holds every child value the reply carried.
      cloudresourceshare.getChild("photopathencodedurl").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ((FolderSharingItem) ctx.tempObject).photopathencodedurl = String.valueOf(body);

          }
      });

      // Integer.valueOf turns "20" into 20, while empty or non-numeric text throws
      // NumberFormatException out of this listener.
      shareitemlist.getChild("total").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ctx.resp.total = Integer.valueOf(body);

          }
      });

      // start and count are parsed the same way as total and fail the same way on empty text.
      shareitemlist.getChild("start").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ctx.resp.start = Integer.valueOf(body);

          }
      });

      shareitemlist.getChild("count").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ctx.resp.count = Integer.valueOf(body);

          }
      });

      // orderby and orderdir are copied as text, with no check against any set of allowed values.
      shareitemlist.getChild("orderby").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ctx.resp.orderby = String.valueOf(body);

          }
      });

      shareitemlist.getChild("orderdir").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderSharingListResponse>>() {

          @Override
          public void end(String body,
                  ResponseContext<FolderSharingListResponse> ctx) {

              ctx.resp.orderdir = String.valueOf(body);

          }
      });

  }
}
