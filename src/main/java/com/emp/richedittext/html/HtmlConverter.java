package com.emp.richedittext.html;

import android.text.Spannable;
import android.text.SpannableStringBuilder;

import com.emp.richedittext.html.span.document.structure.Body;
import com.emp.richedittext.html.span.document.structure.Head;
import com.emp.richedittext.html.span.document.structure.Html;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

import java.io.IOException;
import java.io.StringReader;
import java.util.Locale;

/**
 * Builds a Spannable from markup: TagSoup parses it and calls this handler back. The document
 * structure is handled here: html, head and body become Html, Head and Body spans (the text of the
 * head is left out), br a newline, p and div start and end on a line of their own. Every other
 * element goes to the TagHandler with the text built so far. Text is added with white space
 * collapsed as a browser does.
 * It keeps state per call, so one instance must not convert on two threads at once.
 */
public class HtmlConverter implements ContentHandler {

    private final Parser parser;
    private final TagHandler tagHandler;

    private SpannableStringBuilder out;
    private int headDepth;

    public HtmlConverter(Parser parser, TagHandler tagHandler) {
        this.parser = parser;
        this.tagHandler = tagHandler;
    }

    public Spannable convert(String source) {
        out = new SpannableStringBuilder();
        headDepth = 0;
        parser.setContentHandler(this);
        try {
            parser.parse(new InputSource(new StringReader(source == null ? "" : source)));
        } catch (IOException e) {
            // a StringReader does not fail
            throw new RuntimeException(e);
        } catch (SAXException e) {
            // TagSoup accepts any input
            throw new RuntimeException(e);
        }
        return out;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        String tag = localName.toLowerCase(Locale.US);
        switch (tag) {
            case "html":
                start(new Html());
                return;
            case "head":
                start(new Head());
                headDepth++;
                return;
            case "body":
                start(new Body());
                return;
        }
        if (headDepth > 0) {
            return;
        }
        switch (tag) {
            case "br":
                out.append('\n');
                break;
            case "p":
            case "div":
                newLine();
                break;
            default:
                tagHandler.handleStartTag(out, tag, attributes, parser);
                break;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String tag = localName.toLowerCase(Locale.US);
        switch (tag) {
            case "html":
                end(Html.class);
                return;
            case "head":
                end(Head.class);
                headDepth--;
                return;
            case "body":
                end(Body.class);
                return;
        }
        if (headDepth > 0) {
            return;
        }
        switch (tag) {
            case "br":
                break;
            case "p":
            case "div":
                newLine();
                break;
            default:
                tagHandler.handleEndTag(out, tag, parser);
                break;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        if (headDepth > 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < start + length; i++) {
            char c = ch[i];
            if (c == ' ' || c == '\n' || c == '\t' || c == '\r' || c == '\f') {
                // A run of white space is one space, and none at the start of a line.
                char previous;
                if (sb.length() > 0) {
                    previous = sb.charAt(sb.length() - 1);
                } else if (out.length() > 0) {
                    previous = out.charAt(out.length() - 1);
                } else {
                    previous = '\n';
                }
                if (previous != ' ' && previous != '\n') {
                    sb.append(' ');
                }
            } else {
                sb.append(c);
            }
        }
        out.append(sb);
    }

    @Override
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    @Override
    public void setDocumentLocator(Locator locator) {
    }

    @Override
    public void startDocument() throws SAXException {
    }

    @Override
    public void endDocument() throws SAXException {
    }

    @Override
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    @Override
    public void endPrefixMapping(String prefix) throws SAXException {
    }

    @Override
    public void processingInstruction(String target, String data) throws SAXException {
    }

    @Override
    public void skippedEntity(String name) throws SAXException {
    }

    /**
     * Starts a new line unless the text is empty or already ends with one.
     */
    private void newLine() {
        int len = out.length();
        if (len > 0 && out.charAt(len - 1) != '\n') {
            out.append('\n');
        }
    }

    private void start(Object mark) {
        int len = out.length();
        out.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
    }

    /**
     * Stretches the last open structure span of the class over the text added since its start.
     * Inclusive, so text typed at either end stays inside the document.
     */
    private void end(Class<?> kind) {
        Object[] spans = out.getSpans(0, out.length(), kind);
        if (spans.length == 0) {
            return;
        }
        Object span = spans[spans.length - 1];
        int start = out.getSpanStart(span);
        out.removeSpan(span);
        out.setSpan(span, start, out.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }
}
