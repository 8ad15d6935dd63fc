package com.emp.richedittext.html.span.document.structure;

/**
 * Structure span that reports the "body" tag and carries no attributes.
 */
public class Body implements StructureSpan {
	@Override
	public String getTag() {
		return "body";
	}
	@Override
	public String getAttributes() {
		return null;
	}
}
