/*
 * Span that reports the "a" tag; it has no attributes, so it carries no link target.
 */
package com.emp.richedittext.html.span.links;

import com.emp.richedittext.html.span.HtmlSpan;

public class A implements HtmlSpan
{

	@Override
	public String getTag()
	{
		return "a";
	}

	@Override
	public String getAttributes()
	{
		return null;
	}
	
}
