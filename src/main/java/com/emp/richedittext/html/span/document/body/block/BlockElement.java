/*
 * Groups block-level spans such as lists; it adds no methods.
 */
package com.emp.richedittext.html.span.document.body.block;

import com.emp.richedittext.html.span.HtmlSpan;

public interface BlockElement extends HtmlSpan {


}
