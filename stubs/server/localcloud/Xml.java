package localcloud;

import java.nio.charset.StandardCharsets;

/**
 * Writes one XML reply of the local cloud server. An element whose value is null is left out.
 */
final class Xml {
	private final StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
	private final String root;

	Xml(String root) {
		this.root = root;
		open(root);
	}

	/** Opens tag with attributes given as name, value pairs. */
	Xml open(String tag, String... attrs) {
		b.append('<').append(tag);
		for (int i = 0; i < attrs.length; i += 2) {
			b.append(' ').append(attrs[i]).append("=\"");
			text(attrs[i + 1]);
			b.append('"');
		}
		b.append('>');
		return this;
	}

	Xml close(String tag) {
		b.append("</").append(tag).append('>');
		return this;
	}

	Xml el(String tag, Object value) {
		if (value != null) {
			open(tag);
			text(String.valueOf(value));
			close(tag);
		}
		return this;
	}

	private void text(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			default: b.append(c);
			}
		}
	}

	byte[] bytes() {
		return (b + "</" + root + ">").getBytes(StandardCharsets.UTF_8);
	}
}
