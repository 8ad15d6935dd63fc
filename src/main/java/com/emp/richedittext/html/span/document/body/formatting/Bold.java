/*
 * Draws its range with a synthetic bold stroke through the paint and reports the tag it was built
 * with, so the same class can report different tag names.
 */
package com.emp.richedittext.html.span.document.body.formatting;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

public class Bold extends CharacterStyle implements FormatSpan {
	private final String tag;

	public Bold(String tag) {
		this.tag = tag;
	}
	
	@Override
	public void updateDrawState(TextPaint tp) {
		tp.setFakeBoldText(true);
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
