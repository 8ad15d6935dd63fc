/*
 * Marks text with the "small" tag and draws it at 0.75 times the surrounding text size.
 */
package com.emp.richedittext.html.span.document.body.formatting;

import android.text.style.RelativeSizeSpan;

public class Small extends RelativeSizeSpan implements FormatSpan {
	public Small()
	{
		super(0.75f);
	}

	@Override
	public String getTag() {
		return "small";
	}

	@Override
	public String getAttributes() {
		return null;
	}
	
}
