package com.emp.richedittext.html.span.document.structure;

/**
 * Structure span that reports the "head" tag and carries no attributes.
 */
public class Head implements StructureSpan {
	@Override
	public String getTag() {
		return "head";
	}
	@Override
	public String getAttributes() {
		return null;
	}
}
