/*
 * Robolectric tests of edge cases in HtmlParser and SpanConverter: nested tags of one kind, an
 * unknown tag, plain text with no spans, and a list nested inside a list item.
 */
package com.emp.richedittext;

import android.text.SpannableString;

import com.emp.richedittext.html.HtmlParser;
import com.emp.richedittext.html.SpanConverter;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.rennezo.beat24.host.AppRunner;

import static org.junit.Assert.assertEquals;

@RunWith(AppRunner.class)
public class TagRulesTest {

    @Test
    public void nestedTagsOfOneKindCloseTheirOwnSpans() {
        String html = "<html><body><i>a <em>b</em> c</i></body></html>";
        // i and em both mean italic, but each closes its own span, so the markup comes back
        // unchanged.
        assertEquals(html, new SpanConverter(false).convert(new HtmlParser().fromHtml(html)));
    }

    @Test
    public void anUnknownTagIsWrittenIntoTheTextAsTheHandlerSays() {
        // The parsed text holds an x where each of the opening and closing x tags stood.
        assertEquals("axbxc", new HtmlParser().fromHtml("a<x>b</x>c").toString());
    }

    @Test
    public void textWithoutDocumentSpansIsWrittenAsABody() {
        // Text with no spans comes back with no html/body wrapper, and its < is escaped as &lt;.
        assertEquals("a &lt; b", new SpanConverter(false).convert(new SpannableString("a < b")));
    }

    @Test
    public void aNestedListIsWrittenOnceInsideItsItem() {
        // The inner list appears once, inside item a, with a newline before that item closes.
        assertEquals("<html><body><ul><li>a<ul><li>b</li></ul>\n</li><li>c</li></ul>\n</body></html>",
                new SpanConverter(false).convert(new HtmlParser().fromHtml("<ul><li>a<ul><li>b</li></ul></li><li>c</li></ul>")));
    }
}
