/*
 * EditText that loads HTML into styled text, writes its spans back out as HTML and splits list
 * items when Enter is pressed. Every constructor calls init, which creates the parser and the
 * converter, so setHtml and getHtml work whichever constructor was used. When Enter is pressed
 * inside a list item, the item is shortened to end at the cursor, a newline is inserted and a new
 * item is started after it. SpanUtils.fixFlags then gives all list and formatting spans exclusive
 * flags again.
 */
package com.emp.richedittext.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.emp.richedittext.html.HtmlParser;
import com.emp.richedittext.html.SpanConverter;
import com.emp.richedittext.html.span.document.body.block.list.Li;
import com.emp.richedittext.html.span.utils.SpanUtils;

public class RichEditText extends EditText {

	// constructors

	public RichEditText(Context context) {
		super(context);
		init();
	}

	public RichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RichEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RichEditText(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init();
	}

	// HTML stuff

	private HtmlParser htmlParser;
	private SpanConverter spanConverter;

	private void init() {
		htmlParser = new HtmlParser();
		spanConverter = new SpanConverter(true);
	}

	public void setHtml(String html) {
		setText(htmlParser.fromHtml(html));
	}

	public String getHtml() {
		return spanConverter.convert(getEditableText());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_ENTER: {
				Editable editable = getEditableText();
				int[] selection = getSelection();
				// A zero-length query at the selection start returns the list items that cover
				// that position.
				Li[] lis = editable.getSpans(selection[0], selection[0], Li.class);
				if (lis.length > 0) {
					// split the list item at the cursor into two items
					Li li = lis[lis.length - 1];
					// When two list items meet at the selection start, the last one returned is
					// split.
					int liStart = editable.getSpanStart(li);
					int liEnd = editable.getSpanEnd(li);
					editable.removeSpan(li);
					// The inclusive flags are temporary, because fixFlags makes every list item
					// exclusive again before the method returns.
					editable.setSpan(li, liStart, selection[0], Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					editable.insert(selection[0], "\n");
					// The new item runs from just after the inserted newline to the old end
					// shifted by one: an item spanning 10 to 20, split at 15, becomes 10 to 15 and
					// 16 to 21.
					editable.setSpan(new Li(), selection[0] + 1, liEnd + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

					setSelection(selection[0] + 1);
					onTextChanged(editable, selection[0], 0, 1);

					SpanUtils.fixFlags(editable);

					return true;
				}
				break;
			}
		}
		// Keys other than Enter, and Enter pressed outside any list item, get the default
		// handling.
		return super.onKeyDown(keyCode, event);
	}

	// helper

	public int[] getSelection() {
		int starts = getSelectionStart();
		int ends = getSelectionEnd();
		int[] result = new int[2];
		if (starts <= ends) {
			result[0] = starts;
			result[1] = ends;
		} else {
			result[0] = ends;
			result[1] = starts;
		}
		return result;
	}
}
