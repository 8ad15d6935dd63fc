/*
 * Adapts Android's TextWatcher so each callback also receives the TextView it was made for,
 * letting one callbacks object serve several fields and tell them apart.
 */
package ru.rennezo.beat24.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public class CustomTextWatcher implements TextWatcher {

    private final TextView textView;
    private final CustomTextWatcherCallbacks customTextWatcherCallbacks;

    public interface CustomTextWatcherCallbacks {
        void beforeTextChanged(TextView textView, CharSequence s, int start, int count, int after);

        void onTextChanged(TextView textView, CharSequence s, int start, int before, int count);

        void afterTextChanged(TextView textView, Editable s);
    }

    /**
     * The view is stored only to be passed to the callbacks; registering this watcher on it is
     * left to the caller.
     */
    public CustomTextWatcher(TextView textView, CustomTextWatcherCallbacks customTextWatcherCallbacks) {
        this.textView = textView;
        this.customTextWatcherCallbacks = customTextWatcherCallbacks;
    }

    /**
     * The three overrides are final so subclasses cannot skip the forwarding; each passes its
     * arguments through unchanged along with the stored view.
     */
    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        customTextWatcherCallbacks.beforeTextChanged(textView, s, start, count, after);
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        customTextWatcherCallbacks.onTextChanged(textView, s, start, before, count);
    }

    @Override
    public final void afterTextChanged(Editable s) {
        customTextWatcherCallbacks.afterTextChanged(textView, s);
    }
}
