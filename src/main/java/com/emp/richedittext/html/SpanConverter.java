package com.emp.richedittext.html;

import android.text.Spanned;

import com.emp.richedittext.html.span.HtmlSpan;
import com.emp.richedittext.html.span.document.body.block.BlockElement;
import com.emp.richedittext.html.span.document.body.block.list.Li;
import com.emp.richedittext.html.span.document.body.block.list.ListSpan;
import com.emp.richedittext.html.span.document.body.formatting.FormatSpan;
import com.emp.richedittext.html.span.document.head.HeadElement;
import com.emp.richedittext.html.span.document.structure.Body;
import com.emp.richedittext.html.span.document.structure.Head;
import com.emp.richedittext.html.span.document.structure.Html;
import com.emp.richedittext.html.span.document.structure.StructureSpan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Writes a Spanned back to markup by walking Html, structure, block and list spans in nesting
 * order. It keeps state per call, so one instance must not convert on two threads at once.
 */
public class SpanConverter {

    Spanned source;
    boolean pretty = false;
    StringBuilder out = new StringBuilder();

    /**
     * Orders spans as their tags open: by start, and the longer first when two start together.
     */
    private final Comparator<Object> outerFirst = new Comparator<Object>() {
        @Override
        public int compare(Object a, Object b) {
            int s = source.getSpanStart(a) - source.getSpanStart(b);
            return s != 0 ? s : source.getSpanEnd(b) - source.getSpanEnd(a);
        }
    };

    public SpanConverter(boolean pretty) {
        this.pretty = pretty;
    }

    public String convert(Spanned spanned) {
        this.source = spanned;
        // A fresh buffer on each call keeps a reused converter from appending to the last result.
        out = new StringBuilder();
        Html[] h = source.getSpans(0, source.length(), Html.class);
        if (h.length == 0) {
            // Text that was never parsed has no document spans: it is written as a body's contents.
            insideBody(0, source.length());
            return out.toString();
        }
        if (h.length > 1) {

        }
        // Expects at least one Html span. Only the first one is written and any others are
        // ignored.
        Html html = h[0];
        int start = source.getSpanStart(html);
        int end = source.getSpanEnd(html);
        open(html);
        insideHtml(start, end);
        close(html);
        return out.toString();
    }

    public void insideHtml(int start, int end) {
        // Every structure span overlapping the range is written in turn. Only Head and Body get
        // contents; any other is written as an empty tag pair.
        StructureSpan[] c = source.getSpans(start, end, StructureSpan.class);

        for (StructureSpan span : c) {
            int sStart = source.getSpanStart(span);
            int sEnd = source.getSpanEnd(span);

            open(span);

            if (span instanceof Head) {
                insideHead(sStart, sEnd);
            } else if (span instanceof Body) {
                insideBody(sStart, sEnd);
            }

            close(span);
        }
    }

    public void insideHead(int start, int end) {
        HeadElement[] h = source.getSpans(start, end, HeadElement.class);

        for(HeadElement e : h) {
            open(e);
            // Head elements carry their own text, so the source characters under them are not
            // read.
            out.append(e.getContent());
            close(e);
        }
    }

    public void insideBody(int start, int end) {
        BlockElement[] b = source.getSpans(start, end, BlockElement.class);
        Arrays.sort(b, outerFirst);
        int at = start;

        for (int j = 0; j < b.length; j++) {
            BlockElement span = b[j];
            int s = source.getSpanStart(span);
            int e = source.getSpanEnd(span);
            if (s < at || e > end) {
                // nested in a block already written, or the list around this item
                continue;
            }
            withStyles(at, s);
            at = e;
            open(span);
            // Lists write only their Li items, so text inside a list but outside any item is
            // dropped.
            if (span instanceof ListSpan) {
                if (pretty) {
                    out.append("\n");
                }
                insideList(s, e);
            } else {
                withStyles(s, e);
            }
            close(span);
        }
        withStyles(at, end);

    }

    public void insideList(int start, int end) {
        Li[] li = source.getSpans(start, end, Li.class);
        Arrays.sort(li, outerFirst);
        int at = start;

        for (int j = 0; j < li.length; j++) {
            Li item = li[j];
            int st = source.getSpanStart(item);
            int e = source.getSpanEnd(item);
            if (st < at || e > end) {
                // an item of a nested list, written with the item that holds it, or the item
                // around this list
                continue;
            }
            at = e;
            open(item);

            // The item's own nested lists are written inside it; an item as long as its list has
            // only its text written, so the list is not entered again.
            if (e - st < end - start) {
                insideBody(st, e);
            } else {
                withStyles(st, e);
            }

            close(item);

            // In pretty mode each item gets its own line, matching the newline written before the
            // list.
            if (pretty) {
                out.append("\n");
            }
        }
    }

    /**
     * Writes the text with its format spans as tags, nested as the spans nest.
     */
    private void withStyles(int start, int end) {
        List<FormatSpan> open = new ArrayList<FormatSpan>();
        for (int i = start; i < end; ) {
            int next = source.nextSpanTransition(i, end, FormatSpan.class);
            List<FormatSpan> here = new ArrayList<FormatSpan>();
            for (FormatSpan f : source.getSpans(i, next, FormatSpan.class)) {
                if (source.getSpanStart(f) <= i && source.getSpanEnd(f) >= next) {
                    here.add(f);
                }
            }
            // Spans that stop here are closed, with the ones opened inside them.
            int keep = 0;
            while (keep < open.size() && here.contains(open.get(keep))) {
                keep++;
            }
            while (open.size() > keep) {
                close(open.remove(open.size() - 1));
            }
            here.removeAll(open);
            Collections.sort(here, outerFirst);
            for (FormatSpan f : here) {
                open(f);
                open.add(f);
            }
            withinStyle(i, next);
            i = next;
        }
        while (!open.isEmpty()) {
            close(open.remove(open.size() - 1));
        }
    }

    private void withinStyle(int start, int end) {

        // Escapes markup characters, so "a < b" becomes "a &lt; b".
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);

            if (c == '<') {
                out.append("&lt;");
            } else if (c == '>') {
                out.append("&gt;");
            } else if (c == '&') {
                out.append("&amp;");
            } else if (c >= 0xD800 && c <= 0xDFFF) {
                // surrogate pair: written as is, lone surrogates are dropped
                if (c < 0xDC00 && i + 1 < end) {
                    char d = source.charAt(i + 1);
                    if (d >= 0xDC00 && d <= 0xDFFF) {
                        i++;
                        out.append(c).append(d);
                    }
                }
            } else if (c > 0x7E || c < ' ') {
                // Non-ASCII and control characters are copied unchanged, not written as entities.
                out.append(c);
            } else if (c == ' ') {
                // runs of spaces keep their width
                while (i + 1 < end && source.charAt(i + 1) == ' ') {
                    // Three spaces become "&nbsp;&nbsp; ": every space in a run but the last is
                    // non-breaking.
                    out.append("&nbsp;");
                    i++;
                }

                out.append(' ');
            } else {
                out.append(c);
            }
        }
    }

    public void open(HtmlSpan span) {

        // Tags are written without attributes because getAttributes is never consulted.
        out.append("<");
        out.append(span.getTag());
        out.append(">");
    }

    public void close(HtmlSpan span) {
        out.append("</");
        out.append(span.getTag());
        out.append(">");
    }

}
