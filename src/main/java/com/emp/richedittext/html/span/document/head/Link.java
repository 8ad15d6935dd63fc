package com.emp.richedittext.html.span.document.head;

/**
 * Head element for the "link" tag that discards any content passed to it and always returns null
 * as its content.
 */
public class Link implements HeadElement {
	@Override
	public String getTag() {
		return "link";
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
