package com.emp.richedittext.html.span.document.body.formatting;

/**
 * Tags its range as "tt" but changes neither drawing nor measuring, because it extends no platform
 * style.
 */
public class TileType implements FormatSpan {

	@Override
	public String getTag() {
		return "tt";
	}

	@Override
	public String getAttributes() {
		return null;
	}

}
