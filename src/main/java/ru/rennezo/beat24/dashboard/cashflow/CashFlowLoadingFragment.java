/*
 * Shows one period's transactions in an endless list and reports that period's graph data to a
 * listener. Each request is built by startLoader: it advances the page number, sets the from/to
 * range from the filter number, and restarts a loader keyed by that filter number with a bundle
 * that uses CashFlowLoader's keys. onLoadFinished merges each page into the list and keeps the
 * server filter id for later pages. On page 1 it also stores the graph data and reports graph
 * status. Scrolling to the last item asks for the next page while more exist and none is loading;
 * account or range changes clear everything and start again from page 1.
 */
package ru.rennezo.beat24.dashboard.cashflow;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.dashboard.dashboardlistview.OrderingListViewAdapter;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.TransactionInfo;
import ru.rennezo.beat24.objects.TransactionObject;
import ru.rennezo.beat24.utils.GraphUtils;
import ru.rennezo.beat24.utils.ObservableListView;

public class CashFlowLoadingFragment extends Fragment implements LoaderManager.LoaderCallbacks<CashFlowDbLoader.CashFlowTransactionsResult>, ObservableListView.ListViewObserver, SwipeRefreshLayout.OnRefreshListener, AbsListView.OnScrollListener {

    private static final String KEY_FILTER = "filter";
    private static final String KEY_DASHBOARD = "dashboard";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_FROM = "from";
    private static final String KEY_TO = "to";
    private static final String LOG_TAG = CashFlowLoadingFragment.class.getSimpleName();

    private ObservableListView listView;
    private OrderingListViewAdapter adapter;
    private OnLoadCompleteListener onLoadCompleteListener;
    private ObservableListView.ListViewObserver listViewObserver;
    private String filterId = null;
    /**
     * Period selector; the default 3 is the one-year range in startLoader, and 4 keeps the from/to
     * passed in.
     */
    private int filterNumber = 3;
    private boolean hasMore = false;
    private ArrayList<TransactionObject> transactions;
    private List<GraphUtils.GraphData> graphDatas;
    private long graphStartDate;
    private long graphEndDate;

    /**
     * Period bounds format: year first, month and day without leading zeros, in the default
     * locale.
     */
    public SimpleDateFormat format = new SimpleDateFormat("yyyy.M.d");

    /**
     * Page most recently requested; startLoader increments it before building the request, so 0
     * means the next request is page 1.
     */
    private int pageNumber = 0;
    /**
     * Set while a loader runs, so the end-of-list scroll callback cannot start a second load.
     */
    private boolean loading = false;
    private boolean dashboard = false;

    private int selectedAccount = -1;
    /**
     * Running offset kept between 0 and the list's top padding by onScroll(float).
     */
    private int top = 0;
    private TransactionInfo transactionInfo;

    private String from, to;

    /**
     * Graph status sent to the listener: 0 while page 1 loads, 1 when page 1 brought graph points,
     * 2 when it brought none.
     */
    private int status = 0;


    public static CashFlowLoadingFragment newInstance(int filter, int account, boolean dashboard) {

        CashFlowLoadingFragment fragment = new CashFlowLoadingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_FILTER, filter);
        bundle.putInt(KEY_ACCOUNT, account);
        bundle.putBoolean(KEY_DASHBOARD, dashboard);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static CashFlowLoadingFragment newInstance(int filter, int account, boolean dashboard, String from, String to) {

        CashFlowLoadingFragment fragment = new CashFlowLoadingFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_FILTER, filter);
        bundle.putInt(KEY_ACCOUNT, account);
        bundle.putBoolean(KEY_DASHBOARD, dashboard);
        bundle.putString(KEY_FROM, from);
        bundle.putString(KEY_TO, to);
        fragment.setArguments(bundle);
        return fragment;
    }

    public void setListViewObserver(ObservableListView.ListViewObserver listViewObserver) {
        this.listViewObserver = listViewObserver;
    }

    public void setOnLoadCompleteListener(OnLoadCompleteListener onLoadCompleteListener) {
        this.onLoadCompleteListener = onLoadCompleteListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        transactions = new ArrayList<>();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Arguments are read again each time the view is created; from and to come only from the
        // newInstance variant that supplies them.
        if (getArguments() != null) {

            filterNumber = getArguments().getInt(KEY_FILTER);
            selectedAccount = getArguments().getInt(KEY_ACCOUNT);
            dashboard = getArguments().getBoolean(KEY_DASHBOARD);
            if (getArguments().containsKey(KEY_FROM)) {
                from = getArguments().getString(KEY_FROM);
                to = getArguments().getString(KEY_TO);
            }
        }

        View view = inflater.inflate(R.layout.fragment_cash_flow_sub, container, false);

        AdapterView.OnItemClickListener listClick = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (!transactions.isEmpty()) {
                    // docDate is in seconds
                    Double d = Double.parseDouble(String.valueOf(transactions.get(position).docDate));
                    Date date = new Date((long) (d * 1000));
                    String timeDiv = new SimpleDateFormat("dd.MM.yy", Locale.ENGLISH).format(date);

                    startActivity(new Intent(getActivity(), CashFlowDetails.class)
                            .putExtra("description", transactions.get(position).details)
                            .putExtra("amount", String.format(Locale.ENGLISH, "%.2f", Double.valueOf(transactions.get(position).amount)))
                            .putExtra("time", timeDiv)
                            .putExtra("currency", transactions.get(position).currency)
                            .putExtra("counterpart", transactions.get(position).counterpartName));


                }
            }
        };

        adapter = new OrderingListViewAdapter(getActivity(), null);

        listView = (ObservableListView) view.findViewById(R.id.cash_flow_listview);
        // Outside the dashboard all list padding is removed, so top starts at 0 and onScroll keeps
        // it there.
        if (!dashboard) {
            listView.setPadding(0, 0, 0, 0);
        }
        listView.setAdapter(adapter);
        listView.setObserver(this);
        listView.setOnScrollListener(this);
        listView.setOnItemClickListener(listClick);
        top = listView.getPaddingTop();




        // The first page is requested as soon as the view exists.
        startLoader();
        return view;
    }

    @Override
    public void onScroll(float deltaY) {

        if (listViewObserver != null) {
            listViewObserver.onScroll(deltaY);
        }

        // With top padding 100: top 100 and delta -30 gives 70; a delta of +50 from there clamps
        // to 100, and a delta of -90 from 70 clamps to 0.
        top += deltaY;
        if (top < 0) {
            top = 0;
        } else if (top > listView.getPaddingTop()) {
            top = listView.getPaddingTop();
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        // Fires when the last item is visible: with 10 items before the window, 5 visible and 15
        // in total, the next page is requested if the server said more exist and no load is
        // running.
        if ((firstVisibleItem + visibleItemCount) == totalItemCount && hasMore && !loading) {
            startLoader();
        }
    }

    public void resetScroll() {

        listView.setSelection(0);
        top = listView.getPaddingTop();
    }

    @Override
    public void onRefresh() {
        EMP.d(LOG_TAG, "onRefresh();");
    }

    public void setSelectedAccount(int accountId) {
        EMP.d(LOG_TAG, "setSelectedAccount(" + accountId + ");");
        selectedAccount = accountId;
        // A new account needs a new server filter, so the cached id is dropped before reloading
        // from page 1.
        filterId = null;

        resetLoader();
    }

    public void setFromToDate(String from, String to) {
        // Only the custom-range page (filter 4) takes the dates; pages with other filters ignore
        // the call.
        if (filterNumber == 4) {
            filterId = null;
            this.from = from;
            this.to = to;
            resetLoader();
        }
    }

    private void startLoader() {

        LOG.d(LOG_TAG, "startLoader();");

        // Incremented first, so after resetLoader this request is page 1 and the listener is told
        // the graph is loading.
        pageNumber++;

        if (pageNumber == 1) {
            status = 0;
            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.graphStatus(filterNumber, status);
            }
        }
        Bundle b = new Bundle();
        b.putInt(CashFlowLoader.FILTER_NUMBER, filterNumber);
        b.putString(CashFlowLoader.FILTER_ID, filterId);
        b.putInt(CashFlowLoader.ACCOUNT_ID, selectedAccount);
        b.putInt(CashFlowLoader.PAGE, pageNumber);
        b.putBoolean(KEY_DASHBOARD, dashboard);

        Calendar now = Calendar.getInstance();
        now.add(Calendar.DAY_OF_WEEK, 1);

        // to is recomputed as tomorrow on every request, except for filter 4, which keeps the end
        // from arguments or setFromToDate (DocDate is the day's midnight, so that day is included).
        if (filterNumber != 4) {
            to = format.format(now.getTime());
        }

        Calendar fromCalendar = Calendar.getInstance();
        // from starts at yesterday and steps back one period: filter 1 gives eight days ago, 2 a
        // month and a day ago, 3 a year and a day ago, 6 three months and a day ago. Other filter
        // numbers leave from as set by the arguments or by setFromToDate.
        fromCalendar.add(Calendar.DAY_OF_MONTH, -1);

        switch (filterNumber) {
            case 1:
                fromCalendar.add(Calendar.WEEK_OF_MONTH, -1);
                from = format.format(fromCalendar.getTime());
                break;
            case 2:
                fromCalendar.add(Calendar.MONTH, -1);
                from = format.format(fromCalendar.getTime());
                break;
            case 3:
                fromCalendar.add(Calendar.YEAR, -1);
                from = format.format(fromCalendar.getTime());
                break;
            case 6:
                fromCalendar.add(Calendar.MONTH, -3);
                from = format.format(fromCalendar.getTime());
                break;
        }

        b.putString(CashFlowLoader.FROM_DATE, from);
        b.putString(CashFlowLoader.TO_DATE, to);

        // The loader id is the filter number; the old loader is destroyed so that restartLoader
        // builds a new one through onCreateLoader with this bundle.
        if (getLoaderManager().getLoader(filterNumber) != null) {
            getLoaderManager().destroyLoader(filterNumber);
        }

        getLoaderManager().restartLoader(filterNumber, b, this);
    }

    public void resetLoader() {
        LOG.d(LOG_TAG, "resetLoader();");
        // Clears the list, the filter id and the page count so that the next startLoader begins a
        // fresh query at page 1.
        transactions.clear();
        filterId = null;
        if (adapter != null) {
            adapter.setTransactions(null);
        }
        pageNumber = 0;
        startLoader();
    }

    public void requestGraphData() {
        // Replays the cached status and the graph of the last page-1 result; the listener must be
        // set before this is called.
        onLoadCompleteListener.graphStatus(filterNumber, status);
        onLoadCompleteListener.onLoadComplete(filterNumber, graphDatas, graphStartDate, graphEndDate, transactionInfo);
    }

    @Override
    public Loader<CashFlowDbLoader.CashFlowTransactionsResult> onCreateLoader(int idtype, Bundle bundle) {

        // Marks the load as running and shows the list footer until onLoadFinished hides it.
        loading = true;
        adapter.showFooter();

        return new CashFlowDbLoader(getActivity(), bundle);
    }

    public void releaseCallbacks() {
        onLoadCompleteListener = null;
        listViewObserver = null;
    }

    @Override
    public void onLoadFinished(Loader<CashFlowDbLoader.CashFlowTransactionsResult> loader, CashFlowDbLoader.CashFlowTransactionsResult cashFlowTransactionsResult) {

        adapter.setTransactions(cashFlowTransactionsResult.transactions);

        adapter.hideFooter();

        loading = false;

        // Items equal to ones in the new page are removed before appending, so a page that is
        // loaded again replaces its items at the end instead of doubling them; equality is
        // whatever TransactionObject defines.
        transactions.removeAll(cashFlowTransactionsResult.transactions);
        transactions.addAll(cashFlowTransactionsResult.transactions);
        // The filter id returned by the load is reused for the next page request.
        filterId = cashFlowTransactionsResult.filterId;

        // Graph data, range and info are taken only from page 1; later pages just extend the list.
        if (cashFlowTransactionsResult.page == 1) {

            transactionInfo = cashFlowTransactionsResult.transactionInfo;
            graphDatas = cashFlowTransactionsResult.graphDatas;

            if (onLoadCompleteListener != null) {
                onLoadCompleteListener.onLoadComplete(filterNumber, graphDatas, cashFlowTransactionsResult.startDate, cashFlowTransactionsResult.endDate, cashFlowTransactionsResult.transactionInfo);
            }

            if (cashFlowTransactionsResult.graphDatas != null && !cashFlowTransactionsResult.graphDatas.isEmpty()) {
                status = 1;
                if (onLoadCompleteListener != null) {
                    onLoadCompleteListener.graphStatus(filterNumber, status);
                }
            } else {
                status = 2;
                if (onLoadCompleteListener != null) {
                    onLoadCompleteListener.graphStatus(filterNumber, status);
                }
            }

            // Dates are cached so that requestGraphData and setUserVisibleHint can resend them.
            graphStartDate = cashFlowTransactionsResult.startDate;
            graphEndDate = cashFlowTransactionsResult.endDate;
        }

        // hasMore gates the next-page request in onScroll.
        hasMore = cashFlowTransactionsResult.hasMore;


        adapter.setTransactions(transactions);
    }

    @Override
    public void onLoaderReset(Loader<CashFlowDbLoader.CashFlowTransactionsResult> loader) {
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {

        super.setUserVisibleHint(isVisibleToUser);

        // When the pager shows this page, its cached graph is pushed again to the shared listener
        // and the list is scrolled back to the top.
        if (isVisibleToUser && graphDatas != null && onLoadCompleteListener != null) {
            onLoadCompleteListener.onLoadComplete(filterNumber, graphDatas, graphStartDate, graphEndDate, transactionInfo);
            resetScroll();
        }
    }

    /**
     * Implemented by the host to receive a filter's graph data; graphStatus carries the 0, 1 and 2
     * values kept in status.
     */
    public interface OnLoadCompleteListener {
        void onLoadComplete(int filter, List<GraphUtils.GraphData> graphDatas, long startDate, long endDate, TransactionInfo transactionInfo);

        void graphStatus(int filter, int status);
    }
}
