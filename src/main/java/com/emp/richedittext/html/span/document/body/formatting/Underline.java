package com.emp.richedittext.html.span.document.body.formatting;

import android.text.style.UnderlineSpan;

/**
 * Underlines its range through the platform underline span and reports the "u" tag with no
 * attributes.
 */
public class Underline extends UnderlineSpan implements FormatSpan {

	@Override
	public String getTag() {
		return "u";
	}

	@Override
	public String getAttributes() {
		return null;
	}
	
}
