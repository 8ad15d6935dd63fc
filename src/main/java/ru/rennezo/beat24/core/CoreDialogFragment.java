/*
 * Dialog base that sends analytics events straight to the tracker taken from MainApplication in
 * onCreate, so trackEvent relies on onCreate having run first.
 */
package ru.rennezo.beat24.core;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.google.android.gms.analytics.Tracker;

import hugo.weaving.DebugLog;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.analytics.Events;

public class CoreDialogFragment extends DialogFragment {

    private Tracker tracker;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tracker = MainApplication.getTracker(getActivity());
    }

    @DebugLog
    protected final void trackEvent(@NonNull final Events event) {
        tracker.send(event.getInfo());
    }
}
