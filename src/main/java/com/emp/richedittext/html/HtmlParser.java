/*
 * fromHtml hands the string to an HtmlConverter built once per HtmlParser, so every call reuses
 * one TagSoup Parser and one default TagHandler.
 */
package com.emp.richedittext.html;

import android.text.Spannable;
import android.text.Spanned;

import org.ccil.cowan.tagsoup.Parser;

public class HtmlParser {

    private final Parser parser = new Parser();
    private final TagHandler tagHandler = new TagHandler.Default();
    private final HtmlConverter htmlConverter = new HtmlConverter(parser, tagHandler);

    public Spannable fromHtml(String html) {
        return htmlConverter.convert(html);
    }

    public String toHtml(Spanned spanned) {
        return null;
    }
}
