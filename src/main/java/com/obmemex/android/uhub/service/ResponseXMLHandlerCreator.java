/*
 * Builds, once per instance, a tree of element listeners under a "spaceapi" root that fill a
 * Response held in a ResponseContext. The session element's start creates a fresh Session.
 * End-text listeners copy the text of the session's id, userid, createdate, updatedate, channel
 * and ipaddress children, and of actionresult's message, resultcode and action children, into the
 * matching fields. getHandler returns the root's content handler with its ctx set to the given
 * context. A shared static instance lets callers reuse the tree without rebuilding it.
 */
package com.obmemex.android.uhub.service;

import com.obmemex.android.common.xml.Element;
import com.obmemex.android.common.xml.ElementListener;
import com.obmemex.android.common.xml.EndTextElementListener;
import com.obmemex.android.common.xml.RootElement;
import com.obmemex.android.uhub.model.Response;
import com.obmemex.android.uhub.model.Session;

import org.xml.sax.Attributes;

public class ResponseXMLHandlerCreator {
    /**
     * Built when the class loads; every caller that uses it shares one root and its listeners.
     */
    public static ResponseXMLHandlerCreator instance = new ResponseXMLHandlerCreator();
    public RootElement root;


    public ResponseXMLHandlerCreator() {
        root = new RootElement("spaceapi");

        //add element listeners to the children if needed
        Element session = root.getChild("session");

        {
            // A new Session is created at each session start tag, so the child listeners below
            // write into a Session made for that element.
            ElementListener<ResponseContext> sessionELListener = new ElementListener<ResponseContext>() {
                @Override
                public void start(final Attributes attributes, final ResponseContext responseContext) {
                    responseContext.resp.session = new Session();
                }

                @Override
                public void end(final ResponseContext responseContext) {
                }
            };

            session.setElementListener(sessionELListener);
        }

        //add end text/textcontent listener
        Element e = session;
        e.getChild("id").setEndTextElementListener(new EndTextElementListener<ResponseContext<Response>>() {
            @Override
            public void end(final String body, final ResponseContext<Response> responseContext) {
                // String.valueOf on a null body gives the text "null"; otherwise the body is
                // stored as it is.
                responseContext.resp.session.id = String.valueOf(body);
            }
        });

        e.getChild("userid").setEndTextElementListener(new EndTextElementListener<ResponseContext<Response>>() {
            @Override
            public void end(final String body, final ResponseContext<Response> responseContext) {
                responseContext.resp.session.userid = String.valueOf(body);
            }
        });

        e.getChild("createdate").setEndTextElementListener(new EndTextElementListener<ResponseContext<Response>>() {
            @Override
            public void end(final String body, final ResponseContext<Response> responseContext) {
            	responseContext.resp.session.createdate = String.valueOf(body);
            }
        });

        e.getChild("updatedate").setEndTextElementListener(new EndTextElementListener<ResponseContext<Response>>() {
            @Override
            public void end(final String body, final ResponseContext<Response> responseContext) {
            	responseContext.resp.session.updatedate = String.valueOf(body);
            }
        });

        e.getChild("channel").setEndTextElementListener(new EndTextElementListener<ResponseContext<Response>>() {
            @Override
            public void end(final String body, final ResponseContext<Response> responseContext) {
            	responseContext.resp.session.channel = String.valueOf(body);
            }
        });
        
        e.getChild("ipaddress").setEndTextElementListener(new EndTextElementListener<ResponseContext<Response>>() {
            @Override
            public void end(final String body, final ResponseContext<Response> responseContext) {
            	responseContext.resp.session.ipaddress = String.valueOf(body);
            }
        });
        
        // actionresult gets no start listener, so its child listeners write into whatever
        // actionresult the Response already holds.
        e = root.getChild("actionresult");
        e.getChild("message").setEndTextElementListener(new EndTextElementListener<ResponseContext<Response>>() {
            @Override
            public void end(final String body, final ResponseContext<Response> responseContext) {
            	responseContext.resp.actionresult.message = String.valueOf(body);
            }
        });
        
        e.getChild("resultcode").setEndTextElementListener(new EndTextElementListener<ResponseContext<Response>>() {
            @Override
            public void end(final String body, final ResponseContext<Response> responseContext) {
            	// Integer.valueOf throws NumberFormatException on empty or non-numeric text.
            	responseContext.resp.actionresult.resultcode = Integer.valueOf(body);
            }
        });
        
        e.getChild("action").setEndTextElementListener(new EndTextElementListener<ResponseContext<Response>>() {
            @Override
            public void end(final String body, final ResponseContext<Response> responseContext) {
            	responseContext.resp.actionresult.action = String.valueOf(body);
            }
        });
    }

    /**
     * Casts the root's content handler to RootElement.Handler and stores resolvedContext in its
     * ctx before returning it; the listeners take their context as a ResponseContext, so the
     * object passed should be one.
     */
    public RootElement.Handler getHandler(final Object resolvedContext) {
        RootElement.Handler h = (RootElement.Handler) root.getContentHandler();
        h.ctx = resolvedContext;
        return h;
    }
}
