package ru.rennezo.beat24.utils;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose text fades out at the edge where it does not fit, instead of being cut off.
 * Also takes its text as HTML.
 */
public class FadingTextView extends TextView {

    /**
     * Length of the fade in dp.
     */
    private static final int FADING_EDGE_DP = 24;

    public FadingTextView(Context context) {
        super(context);
        init();
    }

    public FadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FadingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setHorizontalFadingEdgeEnabled(true);
        setVerticalFadingEdgeEnabled(true);
        setFadingEdgeLength((int) (FADING_EDGE_DP * getResources().getDisplayMetrics().density));
    }

    /**
     * Shows the HTML as styled text; a null string clears the text.
     *
     * @param useLocalDrawables kept for the callers; images in the HTML are not loaded
     */
    public void setHtmlFromString(String html, boolean useLocalDrawables) {
        setText(html == null ? null : Html.fromHtml(html));
    }
}
