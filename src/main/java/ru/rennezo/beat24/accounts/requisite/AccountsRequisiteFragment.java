/*
 * Shows one account's payment details and lets the user send them through an email chooser. The
 * account id, currency and number come in as newInstance arguments and are read in onCreate. For
 * currency "RUR", a layout of domestic fields is inflated and filled by a loader keyed by the
 * account id; the spinner stays until a non-null result arrives, and only then does content
 * appear. Any other currency gets an international layout filled at once from fixed constants and
 * the account number, with no load. The send button builds plain text that matches the branch the
 * layout used.
 */
package ru.rennezo.beat24.accounts.requisite;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.core.CoreFragment;
import ru.rennezo.beat24.objects.accounts.AccountRequisiteObject;
import ru.rennezo.beat24.utils.Symbols;

public class AccountsRequisiteFragment extends CoreFragment
        implements LoaderManager.LoaderCallbacks<AccountRequisiteObject>, View.OnClickListener {

    /**
     * Id of this fragment's single requisite loader, matched in onCreateLoader.
     */
    public static final int ACC_REQUISITE_LOADER = 366;

    /**
     * Argument keys written by newInstance and read back in onCreate.
     */
    public static final String ACC_ID = "account_id";
    public static final String ACC_CURRENCY = "account_currency";
    public static final String ACC_NUMBER = "account_number";

    /**
     * Fixed texts for the international layout and its email; they are the same for every non-RUR
     * account.
     */
    public static final String correspondent_bank = "RAIFFEISEN BANK INTERNATIONAL AG";
    public static final String beneficiary_acc = " Obschestvo s ogranichennoj otvetstvennostjyu \"Example Trade\"";
    public static final String swift_one = "RZBAATWWXXX";
    public static final String swift_two = "BNRCRU22";

    TextView number;
    TextView currency;
    TextView name;
    TextView inn;
    TextView bank;
    TextView bik;

    TextView corrBank;
    TextView swiftOne;
    TextView account;
    TextView swiftTwo;
    TextView beneficiary;

    TextView account_send;
    LinearLayout content;

    String accountId;
    String accountCurrency;
    String accountNumber;

    ImageView loaderProgress;
    /**
     * Starts as an empty object until the RUR load arrives.
     */
    AccountRequisiteObject accountRequisiteObject = new AccountRequisiteObject();

    /**
     * Values go into the arguments Bundle, which the framework restores when it re-creates the
     * fragment.
     */
    public static AccountsRequisiteFragment newInstance(String id, String currency, String number) {
        AccountsRequisiteFragment fragment = new AccountsRequisiteFragment();
        Bundle args = new Bundle();
        args.putString(ACC_ID, id);
        args.putString(ACC_CURRENCY, currency);
        args.putString(ACC_NUMBER, number);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are required in practice: onCreateView calls accountCurrency.equals, which
        // throws NullPointerException if the currency was never set.
        if (getArguments() != null) {
            accountId = getArguments().getString(ACC_ID);
            accountCurrency = getArguments().getString(ACC_CURRENCY);
            accountNumber = getArguments().getString(ACC_NUMBER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view;
        // The match is exact and case-sensitive. For example, "RUR" takes the domestic layout,
        // while "rur" or "USD" take the international one.
        if (accountCurrency.equals("RUR")) {
            view = inflater.inflate(R.layout.fragment_account_requisite, container, false);
            number = (TextView) view.findViewById(R.id.account_number);
            currency = (TextView) view.findViewById(R.id.account_currency);
            name = (TextView) view.findViewById(R.id.account_name);
            inn = (TextView) view.findViewById(R.id.account_inn);
            bank = (TextView) view.findViewById(R.id.account_bank);
            bik = (TextView) view.findViewById(R.id.account_bik);
        } else {
            view = inflater.inflate(R.layout.fragment_account_requisite_i, container, false);
            corrBank = (TextView) view.findViewById(R.id.account_bank);
            swiftOne = (TextView) view.findViewById(R.id.account_swift_one);
            account = (TextView) view.findViewById(R.id.account_account);
            swiftTwo = (TextView) view.findViewById(R.id.account_swift_two);
            beneficiary = (TextView) view.findViewById(R.id.account_beneficiary);
            account.setText(accountNumber);
            // The beneficiary is the account number followed directly by the constant name, which
            // begins with a space.
            beneficiary.setText(accountNumber+beneficiary_acc);
            corrBank.setText(correspondent_bank);
            swiftOne.setText(swift_one);
            swiftTwo.setText(swift_two);
        }

        // Both layouts must contain account_send, content and imageView, since these lookups run
        // for either branch.
        account_send = (TextView) view.findViewById(R.id.account_send);
        content = (LinearLayout) view.findViewById(R.id.content);

        account_send.setOnClickListener(this);

        loaderProgress = (ImageView) view.findViewById(R.id.imageView);
        MainApplication.setLoaderSize(loaderProgress);
        // Animation
        AnimationDrawable frameAnimation = (AnimationDrawable) loaderProgress.getBackground();
        // The spinner animates until it is hidden: by onLoadFinished for RUR, or just below for
        // every other currency.
        frameAnimation.start();
        if (accountCurrency.equals("RUR")) {
            // On view re-creation, initLoader redelivers an existing result, so the domestic
            // fields refill without a new request.
            getLoaderManager().initLoader(ACC_REQUISITE_LOADER, null, this);
        } else {
            loaderProgress.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
        }
        return view;
    }

    // Loader

    @Override
    public Loader<AccountRequisiteObject> onCreateLoader(int id, Bundle args) {
        if (id == ACC_REQUISITE_LOADER) {
            // The loader fetches the requisites for the account id read from the arguments.
            return new AccountsRequisiteLoader(getActivity(), accountId);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<AccountRequisiteObject> loader, AccountRequisiteObject data) {
        // A null result, from a failed or unsuccessful load, leaves the spinner running and
        // content hidden, so the send button never appears.
        if (data != null) {
            // Kept so that onClick builds the email from the loaded values.
            accountRequisiteObject = data;
            loaderProgress.setVisibility(View.GONE);
            if (accountCurrency.equals("RUR")) {
                // Concatenating with "" turns number into a String whatever its declared type; a
                // null number shows as "null".
                number.setText("" + data.number);
                // Shows the code followed by its name in parentheses, for example "RUR (" + name +
                // ")".
                currency.setText(data.currency + " (" + Symbols.getCurrencyName(data.currency) + ")");
                name.setText(data.payee);
                inn.setText(data.inn);
                bank.setText(data.name);
                bik.setText(data.bik);
                content.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<AccountRequisiteObject> loader) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.account_send:
                trackEvent(Events.ACCOUNTS_SEND_VIA_EMAIL);
                // Chooses by accountCurrency, as the layout does; a RUR account's send shows
                // only once its load arrived.
                if ("RUR".equals(accountCurrency)) {
                    // Each line is a Russian label, the loaded value and a newline; StringBuilder
                    // appends a null field as the text "null".
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Номер счета ")
                            .append(accountRequisiteObject.number)
                            .append("\n");
                    stringBuilder.append("Валюта счета ")
                            .append(accountRequisiteObject.currency + " (" + Symbols.getCurrencyName(accountRequisiteObject.currency) + ")")
                            .append("\n");
                    stringBuilder.append("Название ")
                            .append(accountRequisiteObject.payee)
                            .append("\n");
                    stringBuilder.append("Банк ")
                            .append(accountRequisiteObject.name)
                            .append("\n");
                    stringBuilder.append("БИК ")
                            .append(accountRequisiteObject.bik)
                            .append("\n");
                    // ACTION_SEND with type message/rfc822 limits the chooser to apps that handle
                    // email messages.
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Реквизиты");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
                    startActivity(Intent.createChooser(emailIntent, "Отправить реквизиты..."));
                } else {
                    // The international text uses only the constants and accountNumber, so it can
                    // be sent with no load at all.
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Correspondent Bank ")
                            .append(correspondent_bank)
                            .append("\n");
                    stringBuilder.append("SWIFT ")
                            .append(swift_one)
                            .append("\n");
                    stringBuilder.append("Account ")
                            .append(accountNumber)
                            .append("\n");
                    stringBuilder.append("SWIFT ")
                            .append(swift_two)
                            .append("\n");
                    // The beneficiary line is the same text the layout shows in its beneficiary
                    // field.
                    stringBuilder.append("Beneficiary ")
                            .append(accountNumber+beneficiary_acc)
                            .append("\n");

                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Реквизиты");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, stringBuilder.toString());
                    startActivity(Intent.createChooser(emailIntent, "Отправить реквизиты..."));
                }
                break;
        }
    }
}
