/*
 * Unit tests for Element.parse on nested, attributed XML and for Util.getInt on input that is not
 * a number.
 */
package com.sylelin.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ElementTest {
	@Test
	public void parsesEveryTopLevelElementWithNestingAndAttributes() {
		// The declaration and comment are skipped. The ads element nests app and param, one
		// attribute uses single quotes, and a second top-level element shows that the root
		// collects them all.
		Element root = Element.parse("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<!-- list -->\n"
				+ "<ads><app name=\"web\" x='3'><param name=\"URL\" value=\"http://h/a?b=1&amp;c=2\"/></app></ads>\n"
				+ "<app name=\"google_admob\"></app>");
		Element[] top = Element.getElements(root.getChildren());
		assertEquals(2, top.length);
		assertEquals("ads", top[0].getTag());
		Element app = Element.getElements(top[0].getChildren())[0];
		assertEquals("3", app.getAttr("x"));
		assertNull(app.getAttr("y"));
		Element param = Element.getElements(app.getChildren())[0];
		assertEquals("http://h/a?b=1&c=2", param.getAttr("value"));
		// The self-closing param has no children, so getElements gives null, not an empty array.
		assertNull(Element.getElements(param.getChildren()));
		assertEquals("google_admob", top[1].getAttr("name"));
	}

	@Test
	public void getIntFallsBackWhenNotANumber() {
		// Only " 12 " parses. "abc" and null fall back to 0, and "-2x" returns the given default
		// of 7.
		assertArrayEquals(new int[] { 12, 0, 0, 7 }, new int[] { Util.getInt(" 12 "), Util.getInt("abc"),
				Util.getInt(null), Util.getInt("-2x", 7) });
	}
}
