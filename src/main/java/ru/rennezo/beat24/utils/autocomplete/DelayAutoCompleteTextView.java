/*
 * Debounces AutoCompleteTextView filtering: each text change cancels any pending filter request
 * and schedules a new one after a configurable delay, so the superclass filter runs only once
 * typing pauses. An optional ProgressBar is shown from the request until filtering completes. The
 * class also shows errors in a PopupWindow holding a styled TextView, which is created on the
 * first non-empty error, updated on later ones and dismissed when the error is cleared.
 */
package ru.rennezo.beat24.utils.autocomplete;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.rennezo.beat24.R;

public class DelayAutoCompleteTextView extends AutoCompleteTextView {

    /**
     * Tags the pending filter message so the next keystroke can remove it.
     */
    private static final int MESSAGE_TEXT_CHANGED = 100;
    /**
     * Delay in milliseconds.
     */
    private static final int DEFAULT_AUTOCOMPLETE_DELAY = 750;

    private ProgressBar mLoadingIndicator;
    private PopupWindow popupWindow;

    private int mAutoCompleteDelay = DEFAULT_AUTOCOMPLETE_DELAY;

    /**
     * A Handler built without a Looper binds to the Looper of the thread that creates it, so the
     * delayed filtering runs on that thread.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This calls the superclass method directly, because calling this.performFiltering
            // would only reschedule; obtainMessage(what, obj) leaves arg1 at 0, so keyCode always
            // arrives as 0.
            DelayAutoCompleteTextView.super.performFiltering((CharSequence) msg.obj, msg.arg1);
        }
    };

    public DelayAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    /**
     * Affects only requests scheduled after this call; a request already pending keeps its old
     * delay.
     */
    public void setAutoCompleteDelay(int delay) {
        mAutoCompleteDelay = delay;
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.VISIBLE);
        }
        // Removing before sending means only the latest text is filtered: typing "a", "ab", "abc"
        // within 750 ms filters "abc" once.
        mHandler.removeMessages(MESSAGE_TEXT_CHANGED);
        mHandler.sendMessageDelayed(
                mHandler.obtainMessage(MESSAGE_TEXT_CHANGED, text),
                mAutoCompleteDelay);
    }

    @Override
    public void onFilterComplete(int count) {
        // Hides the indicator that performFiltering made visible.
        if (mLoadingIndicator != null) {
            mLoadingIndicator.setVisibility(View.GONE);
        }
        super.onFilterComplete(count);
    }

    @Override
    public void setError(CharSequence error) {
        // Routes through the two-argument overload so that both overloads use the popup.
        setError(error, null);
    }

    @Override
    public void setError(CharSequence error, Drawable drawable) {
        // Clearing the error dismisses and forgets the popup and removes every compound drawable;
        // an empty error while no popup exists changes nothing.
        if (TextUtils.isEmpty(error) && popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
            setCompoundDrawables(null, null, null, null);
        } else if (popupWindow != null) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            TextView v = (TextView) popupWindow.getContentView();
            v.setText(error);
        } else if (!TextUtils.isEmpty(error)) {
            ContextThemeWrapper wrappedContext = new ContextThemeWrapper(
                    getContext(), R.style.TextViewErrorMessageStyleRight);
            TextView v = new TextView(wrappedContext);
            popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            v.setText(error);
            v.measure(MeasureSpec.makeMeasureSpec(ViewGroup.LayoutParams.WRAP_CONTENT,
                    MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(
                    ViewGroup.LayoutParams.WRAP_CONTENT, MeasureSpec.AT_MOST));
            float density = getResources().getDisplayMetrics().density;
            // x places the bubble against the right padding: field width minus bubble width minus
            // right padding; the 0 * density term adds nothing.
            int x = getMeasuredWidth() - v.getMeasuredWidth() - getPaddingRight() - (int) (0 * density);
            int padding = (int) (6 * density);
            // A bubble wider than the field gets a left-pointing background, and x moves to the
            // field's right edge minus half the drawable width plus 20 px.
            if (x<0){
                v.setBackgroundResource(R.drawable.bg_error_message_left_blue);
                x = getMeasuredWidth() - (drawable != null ? (drawable.getIntrinsicWidth() / 2) : 0) + 20;
            } else {
                v.setBackgroundResource(R.drawable.bg_error_message_blue);
            }
            v.setPadding(padding, padding, padding, padding);
            // The negative y offset moves the popup from below the field to above it, by the field
            // height plus two thirds of the bubble height.
            popupWindow.showAsDropDown(this,(x), -getMeasuredHeight()
                    - v.getMeasuredHeight() * 2 / 3);
            setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
        }
    }

}
