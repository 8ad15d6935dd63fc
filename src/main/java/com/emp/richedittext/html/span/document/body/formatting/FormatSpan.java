/*
 * Marker type for inline formatting spans, which SpanUtils.fixFlags re-flags whenever it finds
 * them.
 */
package com.emp.richedittext.html.span.document.body.formatting;

import com.emp.richedittext.html.span.HtmlSpan;

public interface FormatSpan extends HtmlSpan
{
}
