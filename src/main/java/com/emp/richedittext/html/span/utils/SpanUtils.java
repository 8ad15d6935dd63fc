/*
 * Re-applies every list item and formatting span in a Spannable with exclusive-exclusive flags, so
 * that text typed at either edge of such a span no longer extends it.
 */
package com.emp.richedittext.html.span.utils;

import android.text.Spannable;

import com.emp.richedittext.html.span.HtmlSpan;
import com.emp.richedittext.html.span.document.body.block.list.Li;
import com.emp.richedittext.html.span.document.body.formatting.FormatSpan;

public class SpanUtils
{

	public static void fixFlags(Spannable editable)
	{
		for (HtmlSpan span : editable.getSpans(0, editable.length(), HtmlSpan.class))
		{
			if ((span instanceof Li) || (span instanceof FormatSpan))
			{
				int s = editable.getSpanStart(span);
				int e = editable.getSpanEnd(span);
				// The start and end are read before the span is removed, and the span is set again
				// at the same range with only its flags changed.
				editable.removeSpan(span);
				editable.setSpan(span, s, e, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
}
