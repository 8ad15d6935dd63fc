/*
 * Shows the user's accounts as a vertical list. The fragment builds a RecyclerView with the
 * accounts adapter and starts a loader that fetches the list off the main thread. When the loader
 * finishes, the result goes to the adapter. The adapter's spinner footer shows from the start and
 * is hidden once loading ends, whether or not data came back. Tapping a row replaces the accounts
 * container with the detail fragment for that account's id, on the back stack so Back returns to
 * the list.
 */
package ru.rennezo.beat24.accounts.list;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.accounts.detail.AccountsInfoFragment;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.core.CoreFragment;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.accounts.AccountListObject;
import ru.rennezo.beat24.payments.list.DividerItemDecoration;
import ru.rennezo.beat24.utils.FontManager;

public class AccountsFragment extends CoreFragment
        implements AccountsListAdapter.onAccountClickListener,
        LoaderManager.LoaderCallbacks<List<AccountListObject>> {

    /**
     * Loader id given to initLoader and checked in onCreateLoader; it must be unique within this
     * fragment's LoaderManager.
     */
    public static final int ACCOUNTS_LOADER = 1;

    Context context;

    RecyclerView recyclerView;
    AccountsListAdapter adapter;
    LinearLayoutManager mLayoutManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The loader is built with this application context, which is not tied to the activity
        // instance's lifetime.
        context = getActivity().getApplicationContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_accounts, container, false);

        recyclerView = (RecyclerView) view.findViewById(R.id.feed_list);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setSmoothScrollbarEnabled(true);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity()));

        adapter = new AccountsListAdapter(getActivity(), this);
        recyclerView.setAdapter(adapter);

        FontManager.getInstance(getActivity()).apply(view, FontManager.TYPEFACE.ROBOTO_REGULAR);

        // initLoader reuses an existing loader with this id, for example after the view is
        // rebuilt, and redelivers its last result instead of starting a new fetch.
        getLoaderManager().initLoader(ACCOUNTS_LOADER, null, this);

        return view;
    }

    @Override
    public void onAccountClick(AccountsListAdapter.ViewHolder holder) {
        LOG.d("click", "click" + holder.account.id);
        trackEvent(Events.ACCOUNTS_OPEN_ACCOUNT);
        // The transaction is named "info" on the back stack; popping it restores this list in the
        // same container.
        getFragmentManager().beginTransaction()
                            .replace(R.id.accounts_container, AccountsInfoFragment.newInstance(holder.account.id))
                            .addToBackStack("info")
                            .commit();
    }

    // Loader

    @Override
    public Loader<List<AccountListObject>> onCreateLoader(int id, Bundle args) {
        if (id == ACCOUNTS_LOADER) {
            return new AccountsListLoader(context);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<List<AccountListObject>> loader, List<AccountListObject> data) {
        if (data != null) {
            // The adapter gets a new ArrayList rather than the list instance the loader delivered.
            adapter.setAccounts(new ArrayList<>(data));
        }
        // Runs even when data is null, so a failed load ends with no spinner and whatever rows the
        // adapter already had.
        adapter.hideFooter();
    }

    @Override
    public void onLoaderReset(Loader<List<AccountListObject>> loader) {

    }
}
