/*
 * Root span that reports the "html" tag and implements HtmlSpan directly rather than
 * StructureSpan.
 */
package com.emp.richedittext.html.span.document.structure;

import com.emp.richedittext.html.span.HtmlSpan;

public class Html implements HtmlSpan {
	@Override
	public String getTag() {
		return "html";
	}
	@Override
	public String getAttributes() {
		return null;
	}
}
