/*
 * Shows one tab of the payments list, either current or history, and fills it page by page through
 * PaymentsLoader. startLoader packs the tab's status filter, the paging cursor (paymentId or
 * pageDate) and the search word into a bundle for the loader. onLoadFinished appends the kept
 * items to orders, hands them to the adapter and moves the cursor to the page's last item.
 * restartLoader clears the cursor and the list so the next load is page one; it runs on resume, on
 * swipe-to-refresh and on a new search word. The scroll listener asks for the next page at the end
 * of the list and folds swiped rows after enough scrolling.
 */
package ru.rennezo.beat24.payments.list;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.AffairsObject_v2;
import ru.rennezo.beat24.objects.AffairsType;
import ru.rennezo.beat24.objects.Theme;
import ru.rennezo.beat24.objects.affairs.Currency;
import ru.rennezo.beat24.objects.affairs.CurrencyPayment;
import ru.rennezo.beat24.objects.affairs.CurrencyPaymentMail;
import ru.rennezo.beat24.objects.affairs.Document;
import ru.rennezo.beat24.objects.affairs.Goal;
import ru.rennezo.beat24.objects.affairs.Notification;
import ru.rennezo.beat24.objects.affairs.Payment;

public class PaymentsListFragment extends Fragment implements LoaderManager.LoaderCallbacks<PaymentsListFragment.PaymentOrdersResult>
{
	private static final String LOG_TAG = PaymentsListFragment.class.getSimpleName();
    /**
     * One key serves three bundles: the fragment arguments, the saved state and the loader
     * request.
     */
    public static final String KEY_TYPE = "type";
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private PaymentsListAdapter adapter;
    private PaymentsListAdapter.PaymentActionListener paymentActionListener;
    private TYPE type;
    private List<AffairsObject_v2> orders;
    /**
     * Null until a page arrives, then the last page's hasMore; the scroll listener reads it to
     * decide on a further page.
     */
    private Boolean needToLoadMore = null;
    /**
     * Paging cursor for id-based items; -1 together with an empty pageDate asks for the first
     * page.
     */
    private long paymentId = -1;
    String pageDate = "";
    /**
     * Set in onCreateLoader and cleared in onLoadFinished, so scrolling cannot start a second page
     * while one is in flight.
     */
    private boolean loading = false;
    private View stub;
    private String searchWord = "";

    public enum TYPE
    {
        CURRENT, HISTORY;

        /**
         * These strings are the page titles PaymentsPagerAdapter shows for the two tabs.
         */
        @Override
        public String toString()
        {
            String result;
            switch (this) {
                case CURRENT:
                    result = "Текущие";
                    break;
                case HISTORY:
                    result = "История";
                    break;
                default:
                    result = super.toString();
            }
            return result;
        }
    }
    /**
     * The enum goes in as its name() and comes back through TYPE.valueOf in onCreateView, so the
     * key and the name must match.
     */
    public static PaymentsListFragment getInstance(TYPE type)
    {
        PaymentsListFragment fragment = new PaymentsListFragment();
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, type.name());
        fragment.setArguments(bundle);
        return fragment;
    }
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        type = null;
        // Saved state wins over the arguments; if neither gives a type, no view is inflated and
        // null is returned.
        if (savedInstanceState != null) {
            type = TYPE.valueOf(savedInstanceState.getString(KEY_TYPE));
            needToLoadMore = null;
        } else if (getArguments() != null) {
            type = TYPE.valueOf(getArguments().getString(KEY_TYPE));

        }
        LOG.d(LOG_TAG, "type: " + type);
        if (type != null) {
            view = inflater.inflate(R.layout.fragment_payments_list, container, false);
            adapter = new PaymentsListAdapter(paymentActionListener, type, searchWord);
            stub = view.findViewById(R.id.payments_stub);
            recyclerView = view.findViewById(R.id.payments_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setAdapter(adapter);
            recyclerView.setOnScrollListener(new OnScrollListener(getActivity()));
            recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));
            // onResume runs right after this and restarts from page one anyway.
            startLoader();
            swipeRefreshLayout = view.findViewById(R.id.payments_swipe_to_refresh);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
            {
                @Override
                public void onRefresh()
                {
                    // The spinner is hidden at once; while the loader runs, progress shows as the
                    // adapter footer instead.
                    swipeRefreshLayout.setRefreshing(false);
                    restartLoader();
                }
            });
        }
        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        restartLoader();
    }

    private void startLoader()
    {
        LOG.d(LOG_TAG, "startLoader()");
        Bundle bundle = new Bundle();
        bundle.putString(KEY_TYPE, type.name());
        // HISTORY asks the loader for status 1 and CURRENT for status 0, which picks the API call
        // in loadInBackground.
        if (type == TYPE.HISTORY) {
            bundle.putInt(PaymentsLoader.FILTER_STATUS, 1);
        } else if (type == TYPE.CURRENT) {
            bundle.putInt(PaymentsLoader.FILTER_STATUS, 0);
        }
        bundle.putLong(PaymentsLoader.PAYMENT_ID, paymentId);
        bundle.putString(PaymentsLoader.DATE, pageDate);
        bundle.putString(PaymentsLoader.SEARCH, searchWord);
        // The loader id is the tab's ordinal (CURRENT 0, HISTORY 1), so the two tabs keep separate
        // loaders.
        Loader loader = getLoaderManager().getLoader(type.ordinal());
        // Dropping a loader that already exists means only the new request, with its fresh cursor,
        // delivers results.
        if (loader != null) getLoaderManager().destroyLoader(type.ordinal());
        // PaymentsLoader does not start itself on start-loading, so without forceLoad nothing
        // would be fetched.
        getLoaderManager().restartLoader(type.ordinal(), bundle, this).forceLoad();
    }

    private void restartLoader()
    {
        // Resetting the cursor, the hasMore flag and orders makes onLoadFinished start a new list
        // instead of appending.
        paymentId = -1;
        pageDate = "";
        needToLoadMore = null;
        orders = null;
        // Clearing the adapter now keeps the old rows from showing while the first page loads.
        adapter.setPayments(null);
        startLoader();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Only the tab type survives recreation; the list and cursor are rebuilt from page one.
        outState.putString(KEY_TYPE, type.name());
    }
    private class OnScrollListener extends RecyclerView.OnScrollListener
    {
        int visibleItemCount;
        int totalItemCount;
        int pastVisibleItems;
        int dy = 0;
        /**
         * 100 dp, turned into pixels in the constructor; at a density of 2 it becomes 200 px.
         */
        float maxDY = 100.f;

        public OnScrollListener(Context context)
        {
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            maxDY = maxDY * metrics.density;
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy)
        {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            visibleItemCount = layoutManager.getChildCount();
            totalItemCount = layoutManager.getItemCount();
            pastVisibleItems = layoutManager.findFirstVisibleItemPosition();
            // The end is reached when the visible rows plus the first visible position cover the
            // total. For example, 5 visible with the first at 15 out of 20 gives 20 >= 20, so the
            // next page is requested.
            if (!loading && needToLoadMore && (visibleItemCount + pastVisibleItems) >= totalItemCount) {
                startLoader();
            }
            // The absolute distance is summed in both directions until checkForFolding resets it.
            this.dy += Math.abs(dy);
            // The base call is made only for mostly vertical moves, when dy² > 3·dx², that is |dy|
            // > √3·|dx|. For example, dx = 10 and dy = 20 gives 400 > 300, so it passes.
            if (dy*dy > dx*3*dx) super.onScrolled(recyclerView, dx, dy);
            checkForFolding(recyclerView);
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            super.onScrollStateChanged(recyclerView, newState);
        }

        /**
         * Once the summed distance passes maxDY, every attached payment row gets resetSwipe and
         * the sum starts again from zero; rows not attached at that moment are not touched.
         */
        public void checkForFolding(RecyclerView recyclerView)
        {
            if (Math.abs(dy) > maxDY) {
                int count = recyclerView.getChildCount();
                for (int i = 0; i < count; i++) {
                    RecyclerView.ViewHolder viewHolder = recyclerView.getChildViewHolder(recyclerView.getChildAt(i));
                    if (viewHolder instanceof PaymentsListAdapter.ViewHolder) {
                        ((PaymentsListAdapter.ViewHolder) viewHolder).resetSwipe();
                    }
                }
                dy = 0;
            }
        }
    }

    /**
     * The adapter takes the search word at construction, so a new one is built. recyclerView and
     * adapter exist only after onCreateView, which must have run before this is called.
     */
    public void setSearchWord(String searchWord)
    {
        this.searchWord = searchWord;
        adapter = new PaymentsListAdapter(paymentActionListener, type, searchWord);
        recyclerView.setAdapter(adapter);
        restartLoader();
    }

    /////////////////////////////////////Loader Stuff/////////////////////////////////////
    @Override
    public Loader<PaymentOrdersResult> onCreateLoader(int id, Bundle bundle)
    {
        // Runs for every startLoader because the old loader was destroyed first. It marks loading
        // and shows the list with its footer in place of the stub.
        LOG.d(LOG_TAG, "onCreateLoader()");
        loading = true;
        stub.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        adapter.showFooter();
        return new PaymentsLoader(getActivity(), bundle);
    }

    @Override
    public void onLoadFinished(Loader<PaymentOrdersResult> loader, PaymentOrdersResult data)
    {
        LOG.d(LOG_TAG, "onLoadFinished()");
        loading = false;
        adapter.hideFooter();
        swipeRefreshLayout.setRefreshing(false);
        // An empty or failed page, including a later one, hides the list behind the stub and
        // leaves the cursor and needToLoadMore as they were; orders keeps its rows.
        if (data == null || data.orders == null || data.orders.size() == 0) {
            stub.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            return;
        }
        // orders is null only after restartLoader, so the first page starts a new list and later
        // pages append to it. Either way only Payment items whose status is not "draft" are kept.
        if (orders == null) {
            orders = new ArrayList<>();
            for (AffairsObject_v2 order:data.orders) {
                if (order.type == AffairsType.Payment && !((Payment)order.item).status.equals("draft")) orders.add(order);
            }
        } else {
            for (AffairsObject_v2 order:data.orders) {
                if (order.type == AffairsType.Payment && !((Payment)order.item).status.equals("draft")) orders.add(order);
            }
        }
        stub.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);
        // A false value stops the scroll listener from asking for more pages.
        needToLoadMore = data.hasMore;
        // The page's last item, kept or not, gives the cursor for the next request: an id for
        // payment kinds, ticks for dated kinds.
        if (data.orders.size() > 0) {
            AffairsObject_v2 p = data.orders.get(data.orders.size() - 1);
            // Theme moves the cursor only when its resolution is null and Goal only when passed;
            // any other case leaves both paymentId and pageDate unchanged.
            switch (p.type) {
                case Currency:
                    paymentId = ((Currency) p.item).id;
                    break;
                case Payment:
                    paymentId = ((Payment) p.item).id;
                    break;
                case CurrencyPayment:
                    paymentId = ((CurrencyPayment) p.item).id;
                    break;
                case Theme:
                    if (((Theme) p.item).resolution == null) pageDate = ((Theme) p.item).ticks;
                    break;
                case Goal:
                    if (((Goal) p.item).passed) pageDate = ((Goal) p.item).ticks;
                    break;
                case Notification:
                    pageDate = ((Notification) p.item).ticks;
                    break;
                case CurrencyPaymentMail:
                    pageDate = ((CurrencyPaymentMail) p.item).ticks;
                    break;
                case Document:
                    pageDate = ((Document) p.item).ticks;
                    break;
            }
        }
        // The adapter gets the same growing list each time.
        adapter.setPayments(orders);
    }

    @Override
    public void onLoaderReset(Loader<PaymentOrdersResult> loader)
    {
        LOG.d(LOG_TAG, "onLoaderReset()");
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // The hosting activity must implement the listener, or attaching throws.
        if (activity instanceof PaymentsListAdapter.PaymentActionListener) {
            paymentActionListener = (PaymentsListAdapter.PaymentActionListener) activity;
        } else
            throw new RuntimeException("Parent activity must implement " + PaymentsListAdapter.PaymentActionListener.class.getSimpleName() + " interface");
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        paymentActionListener = null;
    }

    /**
     * One loaded page: its items, whether the server has more, and whether loading failed. The
     * fragment reads orders and hasMore.
     */
    public static class PaymentOrdersResult
    {
        List<AffairsObject_v2> orders;
        boolean hasMore;
        boolean error = false;

        public PaymentOrdersResult(List<AffairsObject_v2> orders, boolean hasMore, boolean error)
        {
            this.orders = orders;
            this.hasMore = hasMore;
            this.error = error;
        }
    }
}
