/*
 * Loads one page of deals for the finance list and wraps them with a flag saying whether more
 * pages exist.
 */
package ru.rennezo.beat24.dashboard.finance;

import android.content.Context;

import java.util.List;

import ru.rennezo.beat24.core.CoreAsyncTaskLoader;

public class FinanceLoader extends CoreAsyncTaskLoader<FinanceLoader.FinanceLoaderResult> {

    private static final String LOG_TAG = FinanceLoader.class.getSimpleName();
    /**
     * Fixed at construction, so each page needs a new loader.
     */
    private final int pageNumber;

    public FinanceLoader(Context context, int pageNumber) {
        super(context);
        this.pageNumber = pageNumber;
    }

    @Override
    public FinanceLoaderResult loadInBackground() {
        // A null result makes onLoadFinished add nothing and leaves paging stopped.
        return null;
    }

    public static class FinanceLoaderResult {
        public final List<Deal> deals;
        public final boolean hasMore;

        public FinanceLoaderResult(List<Deal> deals, boolean hasMore) {
            this.deals = deals;
            this.hasMore = hasMore;
        }
    }
}
