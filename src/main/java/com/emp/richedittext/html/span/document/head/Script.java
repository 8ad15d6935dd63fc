/*
 * Head element for the "script" tag that keeps the last content passed to it. Its content stays
 * null until consumeContent has run, and each later call replaces the stored value.
 */
package com.emp.richedittext.html.span.document.head;

public class Script implements HeadElement {
	@Override
	public String getTag() {
		return "script";
	}
	
	@Override
	public String getAttributes() {
		return null;
	}
	
	CharSequence script;
	
	@Override
	public void consumeContent(CharSequence content) {
		script = content;
	}
	
	@Override
	public CharSequence getContent() {
		return script;
	}
}
