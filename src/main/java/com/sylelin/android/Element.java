/*
 * Parses ad-list XML into a tree by scanning tag matches with a regular expression and keeping a
 * stack of open elements whose bottom is an unnamed root. Text between tags is dropped, and only
 * tag names and attributes are kept.
 */
package com.sylelin.android;

import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 广告列表的XML元素。parse()返回一个根，它的子元素是文本中所有的顶层元素。
 */
public class Element {
	/**
	 * Group 1 is the closing slash, group 2 the tag name, group 3 the raw attribute text and group
	 * 4 the self-closing slash. Comments, declarations and processing instructions match with no
	 * group 2.
	 */
	private static final Pattern TAG = Pattern.compile(
			"<(/?)([\\w:.-]+)((?:\\s+[\\w:.-]+\\s*=\\s*(?:\"[^\"]*\"|'[^']*'))*)\\s*(/?)>|<!--.*?-->|<[?!][^>]*>",
			Pattern.DOTALL);
	private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

	private final String tag;
	private final Hashtable<String, String> attrs = new Hashtable<String, String>();
	private final Vector<Element> children = new Vector<Element>();

	private Element(String tag) {
		this.tag = tag;
	}

	public static Element parse(String text) {
		Vector<Element> open = new Vector<Element>();
		// The root has an empty tag and sits at the bottom of the stack, which the size check
		// below never pops.
		open.addElement(new Element(""));
		Matcher m = TAG.matcher(text);
		while (m.find()) {
			if (m.group(2) == null) {
				continue; // <?xml ...?>、注释、<!DOCTYPE>
			}
			// A closing tag pops whatever is on top without comparing names, so mismatched tags
			// still keep the stack depth right.
			if (m.group(1).length() > 0) {
				if (open.size() > 1) {
					open.removeElementAt(open.size() - 1);
				}
				continue;
			}
			Element el = new Element(m.group(2));
			Matcher a = ATTR.matcher(m.group(3));
			while (a.find()) {
				String value = a.group(2) != null ? a.group(2) : a.group(3);
				// Entities are decoded with the ampersand one last, so "&amp;lt;" yields "&lt;"
				// rather than "<".
				el.attrs.put(a.group(1), value.replace("&lt;", "<").replace("&gt;", ">")
						.replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&"));
			}
			open.lastElement().children.addElement(el);
			// Only elements that are not self-closing are pushed, so later tags nest inside them
			// until a closing tag.
			if (m.group(4).length() == 0) {
				open.addElement(el);
			}
		}
		// Elements never closed stay attached to their parents, so unfinished text still returns a
		// tree.
		return open.firstElement();
	}

	public String getTag() {
		return tag;
	}

	public String getAttr(String name) {
		return attrs.get(name);
	}

	public Vector<Element> getChildren() {
		return children;
	}

	public static Element[] getElements(Vector<Element> children) {
		if (children == null || children.isEmpty()) {
			// Returns null rather than an empty array, so callers must check for null before
			// looping.
			return null;
		}
		return children.toArray(new Element[children.size()]);
	}
}
