/*
 * Head-section span that can also be handed the text content of its element and give it back.
 */
package com.emp.richedittext.html.span.document.head;

import com.emp.richedittext.html.span.HtmlSpan;

public interface HeadElement extends HtmlSpan {
	public void consumeContent(CharSequence content);
	public CharSequence getContent();
}
