/*
 * Loader base that caches its last result in data. onStartLoading hands back the cached value at
 * once and forces a new load only when content changed or nothing is cached. Stopping cancels an
 * in-flight load, and reset or cancel release the result through onReleaseResources, which by
 * default only drops the reference.
 */
package ru.rennezo.beat24.core;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import ru.rennezo.beat24.log.EMP;

public abstract class CoreAsyncTaskLoader<E> extends AsyncTaskLoader<E> {

    public E data;

    public CoreAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override public void deliverResult(E data) {
        EMP.d(this, "deliverResult()");
        // A result arriving after reset is released, yet it is still stored below and passed on
        // only while the loader is started.
        if (isReset() && data != null) {
            onReleaseResources(data);
        }
        this.data = data;

        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override protected void onStartLoading() {
        EMP.d(this, "onStartLoading()");

        if (data != null) {
            deliverResult(data);
        }

        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override protected void onStopLoading() {
        EMP.d(this, "onStopLoading()");
        cancelLoad();
    }

    @Override public void onCanceled(E data) {
        EMP.d(this, "onCanceled()");
        super.onCanceled(data);
        onReleaseResources(data);
    }

    @Override protected void onReset() {
        EMP.d(this, "onReset()");
        super.onReset();

        onStopLoading();

        if (data != null) {
            onReleaseResources(data);
        }
    }

    protected void onReleaseResources(E data) {
        EMP.d(this, "onReleaseResources()");
        this.data = null;
    }
}
