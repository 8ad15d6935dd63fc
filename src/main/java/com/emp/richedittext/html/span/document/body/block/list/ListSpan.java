/*
 * Sets spans that hold list items apart from other block elements.
 */
package com.emp.richedittext.html.span.document.body.block.list;

import com.emp.richedittext.html.span.document.body.block.BlockElement;

public interface ListSpan extends BlockElement {

}
