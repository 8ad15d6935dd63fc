/*
 * Sends an event's info to the tracker that MainApplication returns for the given context; Hugo's
 * @DebugLog logs each call in debug builds.
 */
package ru.rennezo.beat24.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

import hugo.weaving.DebugLog;

import ru.rennezo.beat24.MainApplication;

public class AnalyticsHelper {

    @DebugLog
    public static void trackEvent(@NonNull Context context, @NonNull Events event) {
        MainApplication.getTracker(context).send(event.getInfo());
    }


}
