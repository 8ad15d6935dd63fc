/*
 * Callbacks made at each start and end tag to build spans in an Editable. The Default handler
 * marks where a tag opens with a zero-length SPAN_MARK_MARK span. At the matching end tag, it
 * stretches the latest such mark of that class over the text appended since. So start and end
 * calls for bold, italic, underline and list tags must come in matched pairs. Any other tag name
 * is appended to the text as is.
 */
package com.emp.richedittext.html;

import android.text.Editable;
import android.text.Spannable;

import com.emp.richedittext.html.span.document.body.block.list.Li;
import com.emp.richedittext.html.span.document.body.block.list.Ol;
import com.emp.richedittext.html.span.document.body.block.list.Ul;
import com.emp.richedittext.html.span.document.body.formatting.Bold;
import com.emp.richedittext.html.span.document.body.formatting.Italic;
import com.emp.richedittext.html.span.document.body.formatting.Underline;

import org.xml.sax.Attributes;
import org.xml.sax.XMLReader;

public interface TagHandler {

    /**
     * Returns whether the tag was handled; Default returns true for every tag, unknown ones
     * included.
     */
    boolean handleStartTag(Editable out, String tag, Attributes attributes, XMLReader xmlReader);

    boolean handleEndTag(Editable out, String tag, XMLReader xmlReader);


    static class Default implements TagHandler {

        @Override
        public boolean handleStartTag(Editable out, String tag, Attributes attrs, XMLReader xmlReader) {
            // Synonyms share one span class; "strong" and "b" both start a Bold, and each is given
            // the tag name it came from.
            switch (tag) {
                case "b":
                case "strong":
                    start(out, new Bold(tag));
                    break;

                case "i":
                case "em":
                case "dfn":
                case "cite":
                    start(out, new Italic(tag));
                    break;

                case "u":
                    start(out, new Underline());
                    break;

                case "ol":
                    start(out, new Ol());
                    break;

                case "ul":
                    start(out, new Ul());
                    break;

                case "li":
                    start(out, new Li());
                    break;

                // Unknown names go into the text itself, so a span tag adds the four letters
                // "span".
                default:
                    out.append(tag);
                    break;
            }
            return true;
        }

        @Override
        public boolean handleEndTag(Editable out, String tag, XMLReader xmlReader) {
            switch (tag) {
                case "b":
                case "strong":
                    end(out, Bold.class);
                    break;

                case "i":
                case "em":
                case "dfn":
                case "cite":
                    end(out, Italic.class);
                    break;

                case "u":
                    end(out, Underline.class);
                    break;

                case "ol":
                    end(out, Ol.class);
                    // List and item ends add a newline, so the next item or text starts on a line
                    // of its own.
                    out.append("\n");
                    break;

                case "ul":
                    end(out, Ul.class);
                    out.append("\n");
                    break;

                case "li":
                    end(out, Li.class);
                    out.append("\n");
                    break;

                default:
                    out.append(tag);
                    break;
            }
            return true;
        }

        private void start(Editable output, Object mark) {
            int len = output.length();
            // SPAN_MARK_MARK keeps this zero-length mark at its offset while text is appended
            // after it, and end() looks for that flag.
            output.setSpan(mark, len, len, Spannable.SPAN_MARK_MARK);
        }

        private void end(Editable output, Class<?> spanClass) {

            // The last mark of the class still open is taken, so nested tags of one type close in
            // reverse order. An open span of this class must exist.
            Object[] spans = output.getSpans(0, output.length(), spanClass);
            Object span = null;
            for (Object mark : spans) {
                if (output.getSpanFlags(mark) == Spannable.SPAN_MARK_MARK) {
                    span = mark;
                }
            }

            int start = output.getSpanStart(span);
            int end = output.length();

            // Re-adding with SPAN_EXCLUSIVE_EXCLUSIVE turns the mark into a closed span. A mark at
            // 3 with the text now 8 long covers 3 to 8, and text later typed at either edge is not
            // taken in.
            output.removeSpan(span);
            output.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

    }

}
