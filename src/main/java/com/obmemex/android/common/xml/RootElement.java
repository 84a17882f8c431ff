/*
 * One handler tracks the parser's nesting depth and, in current, the deepest matched node. A
 * node's listeners fire only when both an element's name and its depth match the tree. Text is
 * gathered into body for nodes with a text listener, and outer buffers are stacked so that nested
 * text elements each get their own.
 */
package com.obmemex.android.common.xml;

import java.util.ArrayDeque;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The root of a listener tree. Elements that are not in the tree, and everything inside them,
 * are skipped.
 */
public class RootElement extends Element {

	public RootElement(String localName) {
		super(localName, null);
	}

	/**
	 * A new handler for each parse; the caller sets its ctx before parsing.
	 */
	public ContentHandler getContentHandler() {
		return new Handler();
	}

	public class Handler extends DefaultHandler {
		public Object ctx;

		/**
		 * -1 before the first tag, so the document element sits at depth 0, like the root node.
		 */
		private int depth = -1;
		private Element current;
		private StringBuilder body;
		private final ArrayDeque<StringBuilder> outerBodies = new ArrayDeque<StringBuilder>();

		@Override
		@SuppressWarnings("unchecked")
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) {
			depth++;
			String name = localName.length() > 0 ? localName : qName;
			Element element = null;
			if (depth == 0) {
				if (RootElement.this.localName.equals(name)) {
					element = RootElement.this;
				}
			} else if (current != null && depth == current.depth + 1
					&& current.children != null) {
				// Only a child of current, one level further down, can match. E.g. under a root
				// named feed, an entry inside an unknown x sits at depth 2 and is skipped together
				// with everything inside it.
				element = current.children.get(name);
			}
			if (element != null) {
				current = element;
				if (element.startElementListener != null) {
					element.startElementListener.start(attributes, ctx);
				}
				if (element.endTextElementListener != null) {
					if (body != null) {
						outerBodies.push(body);
					}
					body = new StringBuilder();
				}
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			// Keeps only text directly inside the current node; text inside skipped child elements
			// is deeper and is left out.
			if (body != null && current.depth == depth) {
				body.append(ch, start, length);
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public void endElement(String uri, String localName, String qName) {
			if (current != null && current.depth == depth) {
				Element element = current;
				if (element.endTextElementListener != null) {
					String text = body.toString();
					// Restores the enclosing text element's buffer, or null when there is none.
					body = outerBodies.poll();
					element.endTextElementListener.end(text, ctx);
				}
				if (element.endElementListener != null) {
					element.endElementListener.end(ctx);
				}
				current = element.parent;
			}
			depth--;
		}
	}
}
