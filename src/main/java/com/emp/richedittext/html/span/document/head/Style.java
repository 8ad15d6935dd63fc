package com.emp.richedittext.html.span.document.head;

/**
 * Head element for the "style" tag that discards any content passed to it and always returns null
 * as its content.
 */
public class Style implements HeadElement {
	@Override
	public String getTag() {
		return "style";
	}
	@Override
	public String getAttributes() {
		return null;
	}
	@Override
	public void consumeContent(CharSequence content) {
	}
	@Override
	public CharSequence getContent() {
		return null;
	}
}
