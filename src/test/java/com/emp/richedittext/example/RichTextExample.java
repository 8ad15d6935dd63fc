package com.emp.richedittext.example;

import android.text.Spannable;

import com.emp.richedittext.html.HtmlParser;
import com.emp.richedittext.html.SpanConverter;
import com.emp.richedittext.html.span.HtmlSpan;

/**
 * The rich-text library in short: markup to the library's spans with HtmlParser, and the spans back
 * to markup with SpanConverter. It needs android.text, so RichTextExampleTest runs it on Robolectric.
 */
public class RichTextExample {

    public static String roundTrip(String html) {
        Spannable text = new HtmlParser().fromHtml(html);
        for (HtmlSpan span : text.getSpans(0, text.length(), HtmlSpan.class)) {
            CharSequence over = text.subSequence(text.getSpanStart(span), text.getSpanEnd(span));
            System.out.println("<" + span.getTag() + "> over \"" + over + "\"");
        }
        String back = new SpanConverter(false).convert(text);
        System.out.println(back);
        return back;
    }
}
