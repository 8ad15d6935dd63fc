/*
 * Fragment base whose trackEvent forwards analytics events through AnalyticsHelper with the host
 * activity; when detached, getActivity() is null and that null is passed on.
 */
package ru.rennezo.beat24.core;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;

import hugo.weaving.DebugLog;

import ru.rennezo.beat24.analytics.AnalyticsHelper;
import ru.rennezo.beat24.analytics.Events;

public class CoreFragment extends Fragment  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @UiThread
    @DebugLog
    protected final void trackEvent(@NonNull final Events event) {
        AnalyticsHelper.trackEvent(getActivity(), event);
    }
}
