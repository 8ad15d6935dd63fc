/*
 * Head element for the "title" tag that stores the last content handed to it. getContent returns
 * null until consumeContent has been called at least once.
 */
package com.emp.richedittext.html.span.document.head;

public class Title implements HeadElement {

	private CharSequence title;

	@Override
	public void consumeContent(CharSequence content) {
		title = content;
	}

	@Override
	public String getTag() {
		return "title";
	}

	@Override
	public String getAttributes() {
		return null;
	}

	@Override
	public CharSequence getContent() {
		return title;
	}
}
