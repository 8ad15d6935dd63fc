/*
 * Shows field errors as a custom popup bubble instead of the standard EditText error. setError
 * builds a PopupWindow around a styled TextView, positions it against the field and puts the icon
 * on the right. The popupWindow field keeps the bubble between calls, so a later error rewrites
 * its text and an empty one dismisses it and clears the drawables.
 */
package ru.rennezo.beat24.utils;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.log.LOG;

public class CustomEditText extends EditText {

    /**
     * The error bubble now on screen, or null when none is showing; whether it is set decides if
     * setError creates, updates or dismisses a bubble.
     */
    PopupWindow popupWindow;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void setError(CharSequence error) {
        // Routed through the two-argument form with no icon, so the right drawable is cleared
        // whenever the bubble is shown or updated.
        setError(error, null);
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        LOG.d(this, "-2");
        // An empty or null error with no bubble showing matches neither inner branch, so nothing
        // happens.
        if (TextUtils.isEmpty(error) && popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
            LOG.d(this, "-1");
            setCompoundDrawables(null, null, null, null);
        } else {
            // Only the text and icon change here; the bubble keeps the position and background
            // chosen when it was created.
            if (popupWindow != null) {
                LOG.d(this, "0");
                setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                TextView oldTextView = ((TextView)popupWindow.getContentView());
                oldTextView.setText(error);
            } else {
                if (!TextUtils.isEmpty(error)) {
                    LOG.d(this, "1");
                    ContextThemeWrapper wrapper = new ContextThemeWrapper(getContext(), R.style.TextViewErrorMessageStyleRight);
                    TextView textView = new TextView(wrapper);
                    popupWindow = new PopupWindow(textView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                    textView.setText(error);
                    textView.measure(View.MeasureSpec.makeMeasureSpec(WindowManager.LayoutParams.WRAP_CONTENT, View.MeasureSpec.AT_MOST),View.MeasureSpec.makeMeasureSpec(WindowManager.LayoutParams.WRAP_CONTENT, View.MeasureSpec.AT_MOST));
                    float dp = getResources().getDisplayMetrics().density;
                    // Right-aligns the bubble inside the field: a 300 px field, a 200 px message
                    // and 20 px right padding give 80.
                    int xoffset = getMeasuredWidth() - textView.getMeasuredWidth() - getPaddingRight() - (int)(0 * dp);
                    int padding = (int)(6 * dp);
                    // A message wider than the room left makes the offset negative, so the
                    // left-pointing background is used and the bubble starts near the field's
                    // right edge, e.g. 300 - 48/2 + 20 = 296 with a 48 px icon.
                    if (xoffset < 0) {
                        LOG.d(this, "2");
                        textView.setBackgroundResource(R.drawable.bg_error_message_left_blue);
                        xoffset = getMeasuredWidth() - (icon != null ? icon.getIntrinsicWidth() / 2 : 0) + 20;
                    } else {
                        LOG.d(this, "3");
                        textView.setBackgroundResource(R.drawable.bg_error_message_blue);
                    }
                    LOG.d(this, "4");
                    textView.setPadding(padding, padding, padding, padding);
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        popupWindow.showAtLocation(this, Gravity.CENTER, 0, 0);
                    } else {
                        // Lifts the bubble above the field: a height of 100 and a message height
                        // of 60 give -100 - 40 = -140.
                        int yoffset = - getMeasuredHeight() - textView.getMeasuredHeight() * 2 / 3;
                        popupWindow.showAsDropDown(this, xoffset, yoffset);
                    } 
                    setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
                }
            }
        }
    }
}
