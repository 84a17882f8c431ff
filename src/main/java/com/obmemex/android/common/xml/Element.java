/*
 * Nodes form a tree built with getChild, starting at a RootElement. Each node holds at most one
 * listener of each kind, and the handler walks this tree by depth while parsing.
 */
package com.obmemex.android.common.xml;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of the listener tree: it matches an element with this local name directly under its
 * parent's element. Every listener gets the handler's ctx as its element argument.
 */
public class Element {
	final String localName;
	final Element parent;
	/**
	 * 0 for the root and one more for each level down; the handler matches an element only when
	 * its nesting depth equals this value.
	 */
	final int depth;
	/**
	 * Null until the first getChild call, so the handler can tell at once that a node has no
	 * children.
	 */
	Map<String, Element> children;

	StartElementListener startElementListener;
	EndElementListener endElementListener;
	EndTextElementListener endTextElementListener;

	Element(String localName, Element parent) {
		this.localName = localName;
		this.parent = parent;
		this.depth = parent == null ? 0 : parent.depth + 1;
	}

	/**
	 * Creates the child on first use; later calls return the same node.
	 */
	public Element getChild(String localName) {
		if (children == null) {
			children = new HashMap<String, Element>();
		}
		Element child = children.get(localName);
		if (child == null) {
			child = new Element(localName, this);
			children.put(localName, child);
		}
		return child;
	}

	/**
	 * Sets the same object as both start and end listener, replacing any set earlier.
	 */
	public void setElementListener(ElementListener<?> elementListener) {
		setStartElementListener(elementListener);
		setEndElementListener(elementListener);
	}

	public void setStartElementListener(StartElementListener<?> startElementListener) {
		this.startElementListener = startElementListener;
	}

	public void setEndElementListener(EndElementListener<?> endElementListener) {
		this.endElementListener = endElementListener;
	}

	/**
	 * The text directly inside the element is collected and handed over at its end tag.
	 */
	public void setEndTextElementListener(EndTextElementListener<?> endTextElementListener) {
		this.endTextElementListener = endTextElementListener;
	}
}
