/*
 * Feeds a view pager with CashFlowLoadingFragment pages, where page i uses filters[i] as its
 * period selector along with the shared account, the dashboard flag and an optional date range.
 * Account and date changes are forwarded to every page created so far. requestGraphData asks one
 * page to resend its cached graph to the listener.
 */
package ru.rennezo.beat24.dashboard.cashflow;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.view.ViewGroup;

import ru.rennezo.beat24.utils.ObservableListView;

/**
 * Three pages, each fragment created once per position and cached. Listeners are attached at
 * creation, and again to a page the fragment manager restores.
 */
public class CashFlowPagerAdapter extends FragmentPagerAdapter {
    private final CashFlowLoadingFragment[] fragments = new CashFlowLoadingFragment[3];

    /**
     * Static, so every adapter instance reads the array passed to the most recently constructed
     * one; it needs at least three entries, one per page.
     */
    private static int[] filters;
    private int selectedAccount = -1;
    private boolean dashboard = false;

    private final ObservableListView.ListViewObserver listViewObserver;
    private final CashFlowLoadingFragment.OnLoadCompleteListener onLoadCompleteListener;

    private String from, to;

    public CashFlowPagerAdapter(FragmentManager fm, ObservableListView.ListViewObserver listViewObserver,
                                CashFlowLoadingFragment.OnLoadCompleteListener onLoadCompleteListener, int[] filters, boolean dashboard) {
        super(fm);
        this.listViewObserver = listViewObserver;
        this.onLoadCompleteListener = onLoadCompleteListener;
        CashFlowPagerAdapter.filters = filters;
        this.dashboard = dashboard;
    }

    public CashFlowPagerAdapter(FragmentManager fm, ObservableListView.ListViewObserver listViewObserver,
                                CashFlowLoadingFragment.OnLoadCompleteListener onLoadCompleteListener, int[] filters, boolean dashboard,
                                String from, String to, int acc) {
        super(fm);
        this.listViewObserver = listViewObserver;
        this.onLoadCompleteListener = onLoadCompleteListener;
        CashFlowPagerAdapter.filters = filters;
        this.dashboard = dashboard;
        this.selectedAccount = acc;
        this.from = from;
        this.to = to;
    }

    @Override
    public Fragment getItem(int page) {
        CashFlowLoadingFragment instance = fragments[page];
        if (instance == null) {
            // Without a from date the page gets only filter, account and flag; with one, both
            // dates are passed as well.
            if (TextUtils.isEmpty(from)) {
                fragments[page] = CashFlowLoadingFragment.newInstance(filters[page], selectedAccount, dashboard);
            } else {
                fragments[page] = CashFlowLoadingFragment.newInstance(filters[page], selectedAccount, dashboard, from, to);
            }
            instance = fragments[page];
            instance.setListViewObserver(listViewObserver);
            instance.setOnLoadCompleteListener(onLoadCompleteListener);
        }
        return fragments[page];
    }

    /**
     * After the activity is recreated the fragment manager restores the pages without getItem, so
     * each page is cached and given the listeners here.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CashFlowLoadingFragment instance = (CashFlowLoadingFragment) super.instantiateItem(container, position);
        fragments[position] = instance;
        instance.setListViewObserver(listViewObserver);
        instance.setOnLoadCompleteListener(onLoadCompleteListener);
        return instance;
    }

    @Override
    public int getCount() {
        // Always 3, the size of the cache array.
        return fragments.length;
    }

    public void setSelectedAccount(int selectedAccount) {
        this.selectedAccount = selectedAccount;

        for (int i = 0; i < fragments.length; i++) {
            CashFlowLoadingFragment fragment = fragments[i];
            if (fragment != null) {
                // Each created page drops its filter id and reloads from page 1 for the new
                // account.
                fragment.setSelectedAccount(selectedAccount);
            }
        }
    }


    public void selectDate(String from, String to) {
        for (int i = 0; i < fragments.length; i++) {
            CashFlowLoadingFragment fragment = fragments[i];
            if (fragment != null) {
                // Only pages whose filter is 4 apply the range; the rest ignore it.
                fragment.setFromToDate(from, to);
            }
        }
    }

    public void requestGraphData(int page) {
        // Pages not yet created are skipped.
        if (fragments[page] != null) {
            fragments[page].requestGraphData();
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";

        switch (position) {
            case 0:
                title = "За неделю";
                break;
            case 1:
                title = "За месяц";
                break;
            case 2:
                title = "За период";
                break;
        }
        // Positions outside 0 to 2 get an empty title.
        return title;
    }
}
