/*
 * Gives a span the tag name used to open and close it in HTML, plus an attributes string.
 */
package com.emp.richedittext.html.span;

public interface HtmlSpan {

    String getTag();

    String getAttributes();

}
