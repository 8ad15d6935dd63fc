/*
 * Empty class that implements no span interface, so fixFlags never sees it.
 */
package com.emp.richedittext.html.span.document.body.formatting;

public class Quote
{
}
