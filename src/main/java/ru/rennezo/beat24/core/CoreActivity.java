/*
 * Base for FragmentActivity screens that ties them into the app lock: each resume and pause is
 * reported to CoreApplication, which cancels or schedules the lock. trackEvent forwards analytics
 * events through AnalyticsHelper.
 */
package ru.rennezo.beat24.core;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.v4.app.FragmentActivity;

import hugo.weaving.DebugLog;

import ru.rennezo.beat24.analytics.AnalyticsHelper;
import ru.rennezo.beat24.analytics.Events;

public class CoreActivity extends FragmentActivity implements SecurityListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        CoreApplication.trackActivityResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        CoreApplication.trackActivityPause(this);
    }

    /**
     * Used by CoreApplication as the idle delay before locking; subclasses override it to change
     * that delay for this screen.
     */
    @Override
    public long getPinTimeOut() {
        return CoreApplication.DEFAULT_PIN_TIMEOUT;
    }

    @UiThread
    @DebugLog
    protected final void trackEvent(@NonNull final Events event) {
        AnalyticsHelper.trackEvent(this, event);
    }
}
