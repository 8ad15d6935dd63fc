/*
 * A list-item span with tag "li". Ol and Ul look these up to place each item's number or bullet.
 */
package com.emp.richedittext.html.span.document.body.block.list;

import com.emp.richedittext.html.span.HtmlSpan;

public class Li implements HtmlSpan {

    @Override
    public String getTag() {
        return "li";
    }

    @Override
    public String getAttributes() {
        return null;
    }
}
