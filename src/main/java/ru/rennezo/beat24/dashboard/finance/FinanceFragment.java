/*
 * Shows finance deals in a paged list under a top panel that slides away as the list scrolls.
 * onCreateView builds the adapter and list, then calls restartLoader, which resets to page 1 and
 * clears the adapter. Each page load destroys and re-creates loader 0, so a fresh FinanceLoader is
 * built for the current pageNumber. onLoadFinished appends the deals, stores hasMore and advances
 * the page. The list scroll callback asks for the next page once the last row is visible and
 * hasMore is set.
 */
package ru.rennezo.beat24.dashboard.finance;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.utils.ObservableListView;

public class FinanceFragment extends Fragment implements LoaderManager.LoaderCallbacks<FinanceLoader.FinanceLoaderResult>, ObservableListView.ListViewObserver, AbsListView.OnScrollListener {

    private FinanceListAdapter adapter;
    private ObservableListView list;
    private View panel;
    private RelativeLayout.LayoutParams panelParams;
    private View financeSum;

    /**
     * Starts at 1 and is read in onCreateLoader, so it must be updated before a loader is created.
     */
    private int pageNumber = 1;
    /**
     * Doubles as a one-shot guard: it is cleared before each request, so repeated scroll callbacks
     * at the bottom start only one load.
     */
    private boolean hasMore = false;

    public static FinanceFragment newInstance() {
        return new FinanceFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_finance, container, false);

        adapter = new FinanceListAdapter();

        list = (ObservableListView)rootView.findViewById(R.id.listViewDashboard);
        list.setObserver(this);
        list.setAdapter(adapter);
        list.setOnScrollListener(this);

        panel = rootView.findViewById(R.id.refresh);
        panelParams = (RelativeLayout.LayoutParams) panel.getLayoutParams();
        financeSum = rootView.findViewById(R.id.finance_sum);


        // Must come after the adapter is assigned, since it clears the adapter and onCreateLoader
        // shows its footer.
        restartLoader();

        return rootView;
    }

    /**
     * Slides the refresh panel up by at most its own height as the list scrolls. A negative deltaY
     * hides it and a positive deltaY shows it.
     */
    @Override
    public void onScroll(float deltaY) {
        if (deltaY != 0) {
            if (deltaY < 0 && panelParams.topMargin > -panel.getMeasuredHeight()) {
                panelParams.topMargin += deltaY;
            }else if (deltaY > 0 && panelParams.topMargin < 0) {
                panelParams.topMargin += deltaY;
            }
            // A single deltaY step can overshoot, so topMargin is clamped to the range from minus
            // the panel height to 0.
            if (panelParams.topMargin < -panel.getMeasuredHeight())
                panelParams.topMargin = -panel.getMeasuredHeight();
            else if (panelParams.topMargin > 0)
                panelParams.topMargin = 0;

            // The sum view fades in once the panel is hidden past a fifth of its height. With a
            // panel of 100 and a sum view of 20, topMargin 0 gives -20/60, clamped to 0; topMargin
            // -50 gives 30/60 = 0.5; topMargin -80 gives 60/60 = 1.
            float alpha = (-panelParams.topMargin - 0.2f * panel.getMeasuredHeight()) / (0.8f * panel.getMeasuredHeight() - financeSum.getMeasuredHeight());
            if (alpha < 0) alpha = 0;
            if (alpha > 1) alpha = 1;
            financeSum.setAlpha(alpha);
            panel.setLayoutParams(panelParams);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // True when the last adapter row, which is the footer while loading, is on screen.
        if (hasMore && firstVisibleItem + visibleItemCount == totalItemCount) {
            hasMore = false;
            startLoader();
        }
    }

    public void startLoader() {
        // The old loader is destroyed first so that initLoader calls onCreateLoader again with the
        // current pageNumber. Without this, initLoader would reuse the existing loader and its old
        // page.
        Loader<FinanceLoader.FinanceLoaderResult> loader = getLoaderManager().getLoader(0);
        if (loader != null)
            getLoaderManager().destroyLoader(0);
        getLoaderManager().initLoader(0, null, this);
    }

    public void restartLoader() {
        pageNumber = 1;
        adapter.setDeals(null);
        startLoader();
    }

    @Override
    public Loader<FinanceLoader.FinanceLoaderResult> onCreateLoader(int id, Bundle args) {
        // The loading footer is shown for the whole load and hidden again in onLoadFinished.
        adapter.showFooter();
        return new FinanceLoader(getActivity(), pageNumber);
    }

    @Override
    public void onLoadFinished(Loader<FinanceLoader.FinanceLoaderResult> loader, FinanceLoader.FinanceLoaderResult data) {
        adapter.hideFooter();
        if (data != null) {
            adapter.addDeals(data.deals);
            hasMore = data.hasMore;
            // The page advances only on a non-null result. A null result leaves hasMore false, so no
            // further page is requested until restartLoader.
            pageNumber++;
        }
    }

    @Override
    public void onLoaderReset(Loader<FinanceLoader.FinanceLoaderResult> loader) {

    }
}
