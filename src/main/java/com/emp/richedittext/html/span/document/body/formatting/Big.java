/*
 * Marks text with the "big" tag and draws it at 1.25 times the surrounding size, with no
 * attributes.
 */
package com.emp.richedittext.html.span.document.body.formatting;

import android.text.style.RelativeSizeSpan;

public class Big extends RelativeSizeSpan implements FormatSpan {
	public Big()
	{
		super(1.25f);
	}

	@Override
	public String getTag() {
		return "big";
	}

	@Override
	public String getAttributes() {
		return null;
	}
	
}
