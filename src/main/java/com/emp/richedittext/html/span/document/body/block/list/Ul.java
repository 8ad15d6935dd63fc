/*
 * An unordered-list span that indents by 40 pixels. For each Li within the lines being drawn, it
 * draws a circle of radius 10 whose centre is 20 pixels in.
 */
package com.emp.richedittext.html.span.document.body.block.list;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;
import android.text.style.TabStopSpan;

public class Ul implements ListSpan, LeadingMarginSpan, TabStopSpan {

    @Override
    public String getTag() {
        return "ul";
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
    public int getTabStop() {
        return 0;
    }

    @Override
    public void drawLeadingMargin(Canvas c, Paint p, int x, int dir, int top, int baseline, int bottom, CharSequence text, int start, int end, boolean first, Layout layout) {


        Spanned spanned = (Spanned) text;
        // Only items inside the start and end passed in are found, whereas Ol searches its whole
        // list range.
        Li[] li = spanned.getSpans(start, end, Li.class);

        for (int i = 0; i < li.length; i++) {
            Li l = li[i];

            int s = spanned.getSpanStart(l);

            int line = layout.getLineForOffset(s);
            // Half a text size above the line's bottom: baseline 50, descent 10 and text size 30
            // give a centre at 45.
            float centreY = layout.getLineBaseline(line) + layout.getLineDescent(line) - (p.getTextSize()/2);

            c.save();
            c.translate(20, centreY);
            c.drawCircle(0f, 0f, 10, p);
            c.restore();
        }
    }

}
