/*
 * Shrinks its text to three quarters of the current size and raises it, with the same change for
 * measuring and drawing so layout and painting agree.
 */
package com.emp.richedittext.html.span.document.body.formatting;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class Superscript extends MetricAffectingSpan implements FormatSpan {

	@Override
	public void updateDrawState(TextPaint tp) {
	    tp.setTextSize(tp.getTextSize()*0.75f);
	    // Adding half the negative ascent raises the baseline: an ascent of -12 after the shrink
	    // lowers baselineShift by 6.
	    tp.baselineShift += (int) (tp.ascent() / 2.0f);		
	}

	@Override
	public void updateMeasureState(TextPaint tp) {
	    tp.setTextSize(tp.getTextSize()*0.75f);
	    tp.baselineShift += (int) (tp.ascent()/2.0f);		
	}

	@Override
	public String getTag() {
		return "sup";
	}

	@Override
	public String getAttributes() {
		return null;
	}

}
