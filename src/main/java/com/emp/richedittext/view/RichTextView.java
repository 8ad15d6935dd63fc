package com.emp.richedittext.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Read-only counterpart of RichEditText: shows styled text with its spans as it is given.
 */
public class RichTextView extends TextView {

	public RichTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
