/*
 * Renders its range in italic through the platform style span and reports the tag it was
 * constructed with, with no attributes.
 */
package com.emp.richedittext.html.span.document.body.formatting;

import android.graphics.Typeface;
import android.text.style.StyleSpan;

public class Italic extends StyleSpan implements FormatSpan {

	private final String tag;

	public Italic(String tag) {
		super(Typeface.ITALIC);
		this.tag = tag;
	}

	@Override
	public String getTag() {
		return tag;
	}

	@Override
	public String getAttributes() {
		return null;
	}

	
	
}
