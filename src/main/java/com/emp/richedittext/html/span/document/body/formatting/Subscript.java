/*
 * Shrinks its text to three quarters of the current size and lowers it, applying the same change
 * when measuring and drawing so that line layout matches what is painted.
 */
package com.emp.richedittext.html.span.document.body.formatting;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class Subscript extends MetricAffectingSpan implements FormatSpan {

	@Override
	public void updateDrawState(TextPaint tp) {
        tp.setTextSize(tp.getTextSize() * 0.75f);
        // ascent() is read after the shrink and is negative, so subtracting half of it lowers the
        // baseline: an ascent of -12 raises baselineShift by 6.
        tp.baselineShift -= (int) (tp.ascent() / 2.0f);
		
	}

	@Override
	public void updateMeasureState(TextPaint tp) {
        tp.setTextSize(tp.getTextSize() * 0.75f);
        tp.baselineShift -= (int) (tp.ascent() / 2.0f);
		
	}

	@Override
	public String getTag() {
		return "sub";
	}

	@Override
	public String getAttributes() {
		return null;
	}

	
	
}
