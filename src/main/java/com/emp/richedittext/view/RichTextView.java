package com.emp.richedittext.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.emp.richedittext.html.HtmlParser;

import java.util.regex.Pattern;

/**
 * Read-only counterpart of RichEditText. Text that is already styled is shown as it is; a plain
 * string holding markup is converted with HtmlParser first.
 */
public class RichTextView extends TextView {

	private static final Pattern MARKUP = Pattern.compile("<[a-zA-Z/!][^>]*>");

	// constructors

	public RichTextView(Context context) {
		super(context);
	}

	public RichTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RichTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RichTextView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
	}

	// HTML stuff

	/**
	 * Created on the first markup. TextView sets its text during construction, before field
	 * initializers would run, so this field has none.
	 */
	private HtmlParser htmlParser;

	@Override
	public void setText(CharSequence text, BufferType type) {
		if (text instanceof String && MARKUP.matcher(text).find()) {
			if (htmlParser == null) {
				htmlParser = new HtmlParser();
			}
			text = htmlParser.fromHtml((String) text);
		}
		super.setText(text, type);
	}
}
