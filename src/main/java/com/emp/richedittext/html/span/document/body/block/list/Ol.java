/*
 * An ordered-list span that indents its paragraphs by 40 pixels and draws item numbers in that
 * margin. Each draw call finds every Li inside the list's own range. It writes "1.", "2." and so
 * on at each item's first-line baseline, in three-quarter text size and left aligned, then
 * restores the paint.
 */
package com.emp.richedittext.html.span.document.body.block.list;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

public class Ol implements ListSpan, LeadingMarginSpan {

    @Override
    public String getTag() {
        return "ol";
    }

    @Override
    public String getAttributes() {
        return null;
    }

    @Override
    public int getLeadingMargin(boolean b) {
        return 40;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {


        Spanned spanned = (Spanned) text;
        int spanStart = spanned.getSpanStart(this);
        int spanEnd = spanned.getSpanEnd(this);
        Li[] li = spanned.getSpans(spanStart, spanEnd, Li.class);

        float textSize = p.getTextSize();
        Paint.Align align = p.getTextAlign();
        p.setTextSize(textSize * .75F);
        p.setTextAlign(Paint.Align.LEFT);
        // The number is the item's index in what getSpans returns, so the third item found gets
        // "3."; items of lists nested in this range are counted too.
        for (int i = 0; i < li.length; i++) {
            Li l = li[i];

            int s = spanned.getSpanStart(l);

            int line = layout.getLineForOffset(s);
            int lineBaseline = layout.getLineBaseline(line);

            c.save();
            c.translate(0, lineBaseline);
            c.drawText(String.valueOf(i + 1) + ".", 0, 0, p);
            c.restore();
        }
        p.setTextSize(textSize);
        p.setTextAlign(align);

    }
}
