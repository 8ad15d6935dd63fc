/*
 * Loads one account's details in the background and shows them as a header, with links to the
 * account's requisites and cash flow. The account id travels through the arguments bundle from
 * newInstance, is read in onCreate and handed to AccountsInfoLoader when onCreateView starts the
 * loader. An animated progress image runs until onLoadFinished stores a non-null result in
 * accountInfoObject, fills the header and shows the content. Both link clicks read that stored
 * result to build the fragment that replaces the accounts container.
 */
package ru.rennezo.beat24.accounts.detail;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Locale;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.accounts.detail.cashflow.AccountsCashflowFragment;
import ru.rennezo.beat24.accounts.requisite.AccountsRequisiteFragment;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.core.CoreFragment;
import ru.rennezo.beat24.objects.accounts.AccountInfoObject;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.Symbols;

/**
 * Шапка счета: загружает данные счета по его ид и отображает их.
 * Реквизиты и выписка открываются в контейнере счетов вместо этого фрагмента.
 */
public class AccountsInfoFragment extends CoreFragment implements LoaderManager.LoaderCallbacks<AccountInfoObject>,
        View.OnClickListener {
    /**
     * Set only from the arguments in onCreate; stays null when no arguments were given and is
     * passed to the loader as is.
     */
    String accountId;
    /**
     * Loader id checked in onCreateLoader; any other id yields a null loader.
     */
    public static final int ACC_INFO_LOADER = 365;
    public static final String ACC_ID = "account_id";
    TextView number;
    TextView currency;
    TextView amount;
    TextView busy;
    TextView requisite;
    TextView cashflow;
    RelativeLayout content;
    ImageView loaderProgress;
    /**
     * Last non-null load result; onClick reads its id, currency and number to open the next
     * screen.
     */
    AccountInfoObject accountInfoObject;

    /**
     * The id is stored in the arguments under ACC_ID rather than a field, so it survives the
     * system re-creating the fragment.
     */
    public static AccountsInfoFragment newInstance(String id) {
        AccountsInfoFragment fragment = new AccountsInfoFragment();
        Bundle args = new Bundle();
        args.putString(ACC_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            accountId = getArguments().getString(ACC_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_account_info, container, false);
        number = (TextView) view.findViewById(R.id.account_number);
        currency = (TextView) view.findViewById(R.id.account_currency);
        amount = (TextView) view.findViewById(R.id.account_amount);
        busy = (TextView) view.findViewById(R.id.account_busy);
        requisite = (TextView) view.findViewById(R.id.account_requisite);
        cashflow = (TextView) view.findViewById(R.id.account_cashflow);
        content = (RelativeLayout) view.findViewById(R.id.content);
        FontManager.getInstance(getActivity()).apply(amount, FontManager.TYPEFACE.ROBOTO_REGULAR);
        FontManager.getInstance(getActivity()).apply(busy, FontManager.TYPEFACE.ROBOTO_REGULAR);
        requisite.setOnClickListener(this);
        cashflow.setOnClickListener(this);

        loaderProgress = (ImageView) view.findViewById(R.id.imageView);
        MainApplication.setLoaderSize(loaderProgress);
        // The cast requires the progress image's background to be an AnimationDrawable; the frame
        // animation runs until onLoadFinished hides the view.
        AnimationDrawable loading = (AnimationDrawable) loaderProgress.getBackground();
        loading.start();


        // initLoader reuses a live loader with this id, so after re-creation an earlier result can
        // be delivered without a new request.
        getLoaderManager().initLoader(ACC_INFO_LOADER, null, this);
        return view;
    }

    @Override
    public Loader<AccountInfoObject> onCreateLoader(int id, Bundle args) {
        if (id == ACC_INFO_LOADER){
            return new AccountsInfoLoader(getActivity(), accountId);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<AccountInfoObject> loader, AccountInfoObject data) {
        // A null result leaves the progress animation running and changes none of the header
        // fields.
        if (data != null){ // запихиваем поля в шапку
            accountInfoObject = data;
            loaderProgress.setVisibility(View.GONE);
            number.setText(data.number);
            currency.setText(data.currency + " (" + Symbols.getCurrencyName(data.currency) + ")");
            amount.setText(data.available + Symbols.getCurrency(data.currency));
            // The US locale fixes two decimals and a dot separator whatever the device locale,
            // e.g. 1234.5 becomes "1234.50"; available above is appended unformatted.
            busy.setText(String.format(Locale.US, "%.2f",  data.blocked) + Symbols.getCurrency(data.currency));
            content.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onLoaderReset(Loader<AccountInfoObject> loader) {}

    @Override
    public void onClick(View v) {
        // Each branch logs an analytics event, then replaces the whole accounts container;
        // addToBackStack lets Back bring this header back.
        switch (v.getId()){
            case R.id.account_requisite:
                trackEvent(Events.ACCOUNTS_REQUISITES);
                // The requisites screen takes the account id as a string, made here by
                // concatenation, while the cash flow screen below takes it unchanged.
                getFragmentManager().beginTransaction().replace(R.id.accounts_container,
                        AccountsRequisiteFragment.newInstance("" + accountInfoObject.id, accountInfoObject.currency,
                                accountInfoObject.number)).addToBackStack("requisite").commit();
                break;
            case R.id.account_cashflow:
                trackEvent(Events.ACCOUNTS_LAST_OPERATIONS);
                getFragmentManager().beginTransaction().replace(R.id.accounts_container,
                        AccountsCashflowFragment.newInstance(accountInfoObject.id, accountInfoObject.currency)).addToBackStack("cashflow").commit();
                break;
        }
    }
}
