/*
 * Builds the callbacks that turn a share-list reply into a FolderShareResponse, where
 * sharearraylist/list contains sharelist groups and each group contains cloudresourceshare
 * entries. Unlike the context-based creators, it keeps the list, the current group and the current
 * user in instance fields of its one static instance. List start makes the list, and sharelist
 * start makes a FolderShareItem with an empty user list. Each cloudresourceshare start makes a
 * FolderShareUser, which its end appends to the group. Each sharelist end appends the group, and
 * list end stores the whole list on ctx.resp. Because this state lives on the shared instance, one
 * parse must finish before the next begins.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.ElementListener;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.uhub.model.FolderShareItem;
import com.obmemex.android.uhub.model.FolderShareResponse;
import com.obmemex.android.uhub.model.FolderShareUser;

import java.util.ArrayList;

import org.xml.sax.Attributes;

/**
 * FolderShareList Response xml parser.
 */
public class FolderShareXMLHandlerCreator extends ResponseXMLHandlerCreator {

    /**
     * The group under construction; the total and folderpath listeners also write here.
     */
    private FolderShareItem item;
    /**
     * The user under construction, replaced at each cloudresourceshare start.
     */
    private FolderShareUser user;
    /**
     * Groups collected for the current list; each list start replaces this with a new empty list.
     */
    private ArrayList<FolderShareItem> items;

    /**
     * Created at class load; the constructor is private, so this is the only instance.
     */
    public static FolderShareXMLHandlerCreator instance = new FolderShareXMLHandlerCreator();

    private FolderShareXMLHandlerCreator() {
        // Element paths used: sharearraylist > list > sharelist > cloudresourceshare, with total
        // and folderpath directly under list.
        Element sharelist = root.getChild("sharearraylist");
        Element list = sharelist.getChild("list");

        Element list1 = list.getChild("sharelist");
        Element item1 = list1.getChild("cloudresourceshare");


        list.setElementListener(new ElementListener<ResponseContext<FolderShareResponse>>() {
            @Override
            public void end(ResponseContext<FolderShareResponse> ctx) {
                // Hands the response the same list that the sharelist ends filled during this list
                // element.
                ctx.resp.setItems(items);
            }

            @Override
            public void start(Attributes attributes,
                    ResponseContext<FolderShareResponse> ctx) {
                // A fresh list for each list element, so groups from an earlier parse are not
                // carried into this response.
                items = new ArrayList<FolderShareItem>();
            }
        });

        list1.setElementListener(new ElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(ResponseContext<FolderShareResponse> ctx) {
                // Adds whatever item refers to at close; item is replaced only at the next
                // sharelist start, so each group is added once.
                items.add(item);
            }

            @Override
            public void start(Attributes attributes,
                    ResponseContext<FolderShareResponse> ctx) {
                // The user list is set up empty here, so cloudresourceshare ends can add to it
                // directly and a group with no users still ends with an empty list.
                item = new FolderShareItem();
                ArrayList<FolderShareUser> users = new ArrayList<FolderShareUser>();
                item.setUsers(users);
            }
        });

        // total and folderpath are children of list, not sharelist, so they update whichever group
        // item refers to when they close, which is the most recently opened sharelist.
        list.getChild("total").setEndTextElementListener(
                new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body,
                    ResponseContext<FolderShareResponse> ctx) {
                // Missing or empty text counts as zero: "" becomes "0" and parses to 0, and "5"
                // parses to 5; any other non-numeric text makes parseInt throw
                // NumberFormatException.
                if(body == null || "".equals(body)) {
                    body = "0";
                }
                item.setTotal(Integer.parseInt(body));
            }
        });

        list.getChild("folderpath").setEndTextElementListener(
                new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body,
                    ResponseContext<FolderShareResponse> ctx) {
                item.setFolderpath(body);
            }
        });

        item1.setElementListener(new ElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(ResponseContext<FolderShareResponse> ctx) {
                // Appends the finished user to the current group's list, which that group's
                // sharelist start created.
                item.getUsers().add(user);
            }

            @Override
            public void start(Attributes attributes,
                    ResponseContext<FolderShareResponse> ctx) {
                // The child listeners below fill this user until its cloudresourceshare element
                // closes.
                user = new FolderShareUser();
            }
        });

        item1.getChild("id").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body,
                    ResponseContext<FolderShareResponse> ctx) {
                // Bodies go to the setters exactly as received, with no String.valueOf step in
                // between.
                user.setId(body);
            }
        });
        item1.getChild("state").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                user.setState(body);
            }
        });
        item1.getChild("permission").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                user.setPermission(body);
            }
        });
        item1.getChild("itemid").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                user.setItemid(body);
            }
        });
        item1.getChild("shareeemail").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                user.setShareeemail(body);
            }
        });
        item1.getChild("userid").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                user.setUserid(body);
            }
        });
        item1.getChild("ownerid").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                user.setOwnerid(body);
            }
        });
        item1.getChild("createdate").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                user.setCreatedate(body);
            }
        });
        item1.getChild("updatedate").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                user.setUpdatedate(body);
            }
        });
        item1.getChild("firstaccessdate").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                user.setFirstaccessdate(body);
            }
        });
        item1.getChild("lastaccessdate").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                user.setLastaccessdate(body);
            }
        });
        item1.getChild("nickname").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                user.setNickname(body);
            }
        });
        item1.getChild("sharee").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                user.setSharee(body);
            }
        });
        item1.getChild("photopathencodedurl").setEndTextElementListener(new EndTextElementListener<ResponseContext<FolderShareResponse>>() {

            @Override
            public void end(String body, ResponseContext<FolderShareResponse> ctx) {
                // Last user field; the user is complete once cloudresourceshare closes and the end
                // listener above appends it.
                user.setPhotopathencodeurl(body);
            }
        });

    }

}
