/*
 * Marker type for document structure spans such as head and body.
 */
package com.emp.richedittext.html.span.document.structure;

import com.emp.richedittext.html.span.HtmlSpan;

public interface StructureSpan extends HtmlSpan {
}
