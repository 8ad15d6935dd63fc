/*
 * Drives the payment form. onCreate takes the model JSON from saved state or arguments, and
 * onCreateView binds the views and starts a loader for the accounts and lists. Once the lists
 * arrive, the spinners are filled, the model is written into the fields, and any saved field state
 * is laid over it. Picking a payee suggestion starts a second loader whose model replaces the
 * payee part but keeps the account, amount and VAT choice. The counterparty type decides whether
 * tax fields are shown, required and collected. "Далее" validates the fields, copies them back
 * into the same model object and posts it in a background task, which opens SignPaymentActivity
 * with the new id and closes this screen.
 */
package ru.rennezo.beat24.payments.create;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.core.CoreFragment;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.CorrType;
import ru.rennezo.beat24.objects.GroundType;
import ru.rennezo.beat24.objects.NdsCalculated;
import ru.rennezo.beat24.objects.NdsObject;
import ru.rennezo.beat24.objects.NewPayment;
import ru.rennezo.beat24.objects.PaymentDataLists;
import ru.rennezo.beat24.objects.ResponseGeneric;
import ru.rennezo.beat24.objects.SearchPayees;
import ru.rennezo.beat24.objects.TaxDateType;
import ru.rennezo.beat24.objects.accounts.AccountObject;
import ru.rennezo.beat24.payments.SignPaymentActivity;
import ru.rennezo.beat24.payments.repeatpayment.AlertDialogAdapter;
import ru.rennezo.beat24.utils.CustomEditText;
import ru.rennezo.beat24.utils.CustomTextWatcher;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.NdsHelper;
import ru.rennezo.beat24.utils.Symbols;
import ru.rennezo.beat24.utils.autocomplete.DelayAutoCompleteTextView;

/**
 * The new-payment form, empty or filled from a scanned model (NewPayment JSON). The lists come
 * from GetCreateData, a payee picked from the search fills the payee fields, and "Далее" checks
 * the fields, creates the payment and opens it for signing.
 */
public class NewPaymentFormFragment extends CoreFragment implements View.OnClickListener,
        CustomTextWatcher.CustomTextWatcherCallbacks, AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener {

    /**
     * Bundle key used both for the JSON in the arguments and for the model in saved state, so
     * onCreate reads either source under one name.
     */
    private static final String ARG_NEW_PAYMENT = "newPayment";
    private static final String STATE_FIELDS = "fields";
    /**
     * Loader ids must differ so the LoaderManager keeps the lists loader and the payee loader
     * apart.
     */
    private static final int LOADER_CREATE_DATA = 0;
    private static final int LOADER_PAYEE = 1;

    /**
     * The scanned or picked model; the fields' values are written into it before it is sent, so
     * what the form does not show (payee ids) travels as it came.
     */
    private NewPayment newPayment;
    /**
     * Null until the create-data loader succeeds; the account dialog, onSaveInstanceState,
     * selectedNds and afterTextChanged all check it before using the lists.
     */
    private PaymentDataLists dataLists;
    /**
     * The debit account set by fillForm or the account dialog; check() refuses to continue while
     * it is null, and CreatePaymentTask reads its currency.
     */
    private AccountObject account;
    /**
     * The last suggestion clicked; payeeCallbacks reads it when the payee loader is created.
     */
    private SearchPayees payee;
    /** After a recreation, the fields and spinners as the user left them, put back over the refill. */
    private SparseArray<Parcelable> savedFields;

    /**
     * Animated progress image, shown while the lists load and again while CreatePaymentTask runs.
     */
    private ImageView loader;
    private TextView errorText;
    private View content;
    private TextView accountView;
    private Spinner corrTypeSpinner;
    private DelayAutoCompleteTextView recipient;
    private ProgressBar recipientProgress;
    private CustomEditText inn;
    private CustomEditText kpp;
    private CustomEditText accNumber;
    private CustomEditText bik;
    private View taxContainer;
    private CustomEditText stat;
    private CustomEditText kbk;
    private CustomEditText oktmo;
    private Spinner groundSpinner;
    private Spinner taxPeriodSpinner;
    private CustomEditText tax2;
    private CustomEditText tax3;
    private CustomEditText taxDocNum;
    private CustomEditText taxDocDate;
    private CustomEditText description;
    private CustomEditText amount;
    private Spinner ndsSpinner;
    private TextView total;
    private Button next;

    public static NewPaymentFormFragment newInstance(String json) {
        NewPaymentFormFragment fragment = new NewPaymentFormFragment();
        Bundle args = new Bundle();
        args.putString(ARG_NEW_PAYMENT, json);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Saved state wins over the arguments, because after a recreation it holds the model with
        // the user's account and payee rather than the one first passed in.
        String json = savedInstanceState != null ? savedInstanceState.getString(ARG_NEW_PAYMENT)
                : getArguments() != null ? getArguments().getString(ARG_NEW_PAYMENT) : null;
        savedFields = savedInstanceState != null ? savedInstanceState.getSparseParcelableArray(STATE_FIELDS) : null;
        // Without JSON the form starts from a blank model, so later code always has a newPayment
        // to read and write.
        newPayment = TextUtils.isEmpty(json) ? new NewPayment() : NewPayment.fromJson(json);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_payment_new_form_main, container, false);

        loader = (ImageView) v.findViewById(R.id.form_loader);
        MainApplication.setLoaderSize(loader);
        ((AnimationDrawable) loader.getBackground()).start();
        errorText = (TextView) v.findViewById(R.id.form_error);
        content = v.findViewById(R.id.form_content);

        accountView = (TextView) v.findViewById(R.id.form_account);
        accountView.setOnClickListener(this);
        corrTypeSpinner = (Spinner) v.findViewById(R.id.form_corr_type);
        recipient = (DelayAutoCompleteTextView) v.findViewById(R.id.form_recipient);
        recipientProgress = (ProgressBar) v.findViewById(R.id.form_recipient_progress);
        recipient.setLoadingIndicator(recipientProgress);
        // Suggestions are requested only once at least three characters are typed.
        recipient.setThreshold(3);
        recipient.setAdapter(new PayeesAdapter(getActivity()));
        recipient.setOnItemClickListener(this);
        inn = (CustomEditText) v.findViewById(R.id.form_inn);
        kpp = (CustomEditText) v.findViewById(R.id.form_kpp);
        accNumber = (CustomEditText) v.findViewById(R.id.form_acc_number);
        bik = (CustomEditText) v.findViewById(R.id.form_bik);
        taxContainer = v.findViewById(R.id.form_tax_container);
        stat = (CustomEditText) v.findViewById(R.id.form_stat);
        kbk = (CustomEditText) v.findViewById(R.id.form_kbk);
        oktmo = (CustomEditText) v.findViewById(R.id.form_oktmo);
        groundSpinner = (Spinner) v.findViewById(R.id.form_ground);
        taxPeriodSpinner = (Spinner) v.findViewById(R.id.form_tax_period);
        tax2 = (CustomEditText) v.findViewById(R.id.form_tax2);
        tax3 = (CustomEditText) v.findViewById(R.id.form_tax3);
        taxDocNum = (CustomEditText) v.findViewById(R.id.form_tax_doc_num);
        taxDocDate = (CustomEditText) v.findViewById(R.id.form_tax_doc_date);
        description = (CustomEditText) v.findViewById(R.id.form_description);
        amount = (CustomEditText) v.findViewById(R.id.form_amount);
        ndsSpinner = (Spinner) v.findViewById(R.id.form_nds);
        total = (TextView) v.findViewById(R.id.form_total);
        next = (Button) v.findViewById(R.id.form_next);
        next.setOnClickListener(this);

        // Each text field gets its own watcher that carries the field, so afterTextChanged knows
        // which one changed; spinners report through onItemSelected instead.
        for (TextView field : new TextView[]{recipient, inn, kpp, accNumber, bik, stat, kbk, oktmo, tax2, tax3, taxDocNum, taxDocDate, description, amount}) {
            field.addTextChangedListener(new CustomTextWatcher(field, this));
        }
        // The purpose field's event is tracked each time it gains focus, not on every keystroke.
        description.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    trackEvent(Events.NEW_PAYMENT_FORM_PURPOSE);
                }
            }
        });

        FontManager.getInstance(getActivity()).apply(v, FontManager.TYPEFACE.ROBOTO_REGULAR);

        // initLoader reuses an existing loader with the same id, so a recreated view can get lists
        // that were already loaded instead of asking the server again.
        getLoaderManager().initLoader(LOADER_CREATE_DATA, null, createDataCallbacks);
        return v;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The model keeps the account picked and the payee found. The lists are set after Android
        // restores the fields, so the filled form keeps its own copy of them.
        outState.putString(ARG_NEW_PAYMENT, newPayment.toJson().toString());
        // Before the lists arrive the fields are still empty, so saving them would later overwrite
        // the refill with blanks; in that case only the model is kept.
        if (dataLists != null) {
            SparseArray<Parcelable> fields = new SparseArray<>();
            // The hierarchy state is keyed by view id, so restoring it matches each field and
            // spinner by its id.
            content.saveHierarchyState(fields);
            outState.putSparseParcelableArray(STATE_FIELDS, fields);
        }
    }

    private final LoaderManager.LoaderCallbacks<PaymentDataLists> createDataCallbacks = new LoaderManager.LoaderCallbacks<PaymentDataLists>() {
        @Override
        public Loader<PaymentDataLists> onCreateLoader(int id, Bundle args) {
            return new CreateDataLoader(getActivity());
        }

        @Override
        public void onLoadFinished(Loader<PaymentDataLists> l, PaymentDataLists data) {
            // The progress image is hidden in both outcomes.
            loader.setVisibility(View.GONE);
            // Null means the request failed, was unsuccessful or did not parse; the form stays
            // hidden and only the error text shows.
            if (data == null) {
                errorText.setVisibility(View.VISIBLE);
                return;
            }
            dataLists = data;
            // Order matters: the adapters must exist before fillForm selects spinner positions,
            // and the saved state must be restored after fillForm, or the model's values would
            // overwrite what the user had typed.
            fillLists();
            fillForm(newPayment);
            if (savedFields != null) {
                content.restoreHierarchyState(savedFields);
                // Cleared once applied, so a later lists load does not lay old state over the form
                // again.
                savedFields = null;
            }
            content.setVisibility(View.VISIBLE);
        }

        @Override
        public void onLoaderReset(Loader<PaymentDataLists> l) {
        }
    };

    private final LoaderManager.LoaderCallbacks<NewPayment> payeeCallbacks = new LoaderManager.LoaderCallbacks<NewPayment>() {
        @Override
        public Loader<NewPayment> onCreateLoader(int id, Bundle args) {
            // The progress bar is shown when the loader is created and hidden again in
            // onLoadFinished.
            recipientProgress.setVisibility(View.VISIBLE);
            return new NewPaymentForPayeeLoader(getActivity(), payee);
        }

        @Override
        public void onLoadFinished(Loader<NewPayment> l, NewPayment model) {
            recipientProgress.setVisibility(View.GONE);
            // On failure the form and model stay as they were; only a toast is shown.
            if (model == null) {
                Toast.makeText(getActivity(), "Не удалось загрузить реквизиты получателя", Toast.LENGTH_LONG).show();
                return;
            }
            // The payee's model replaces the payee part; the account, amount and VAT stay.
            if (account != null) {
                // The current account is carried into the payee model, so the payee load never
                // changes the debit account.
                model.accountID = String.valueOf(account.id);
                model.accountNumber = account.number;
            }
            // The typed purpose is kept only when the payee model has none; a payee model with its
            // own description replaces the typed text.
            if (TextUtils.isEmpty(model.description)) {
                model.description = description.getText().toString();
            }
            // Raw field text, not reformatted; collectPayment formats it before sending.
            model.amount = amount.getText().toString();
            // Falls back to the previous model's VAT id when no spinner item is selected.
            model.ndsType = selectedNds() != null ? selectedNds().id : newPayment.ndsType;
            // The payee model becomes the form's model, so its payee ids travel with the payment
            // when collectPayment writes into it.
            newPayment = model;
            fillForm(newPayment);
        }

        @Override
        public void onLoaderReset(Loader<NewPayment> l) {
        }
    };

    /**
     * Only the type, ground and VAT spinners get a listener; the tax period spinner triggers
     * nothing until collectPayment reads it.
     */
    private void fillLists() {
        corrTypeSpinner.setAdapter(spinnerAdapter(dataLists.corrTypes));
        corrTypeSpinner.setOnItemSelectedListener(this);
        groundSpinner.setAdapter(spinnerAdapter(dataLists.groundTypes));
        groundSpinner.setOnItemSelectedListener(this);
        taxPeriodSpinner.setAdapter(spinnerAdapter(dataLists.taxDateTypes));
        // The VAT spinner shows descriptions, but its positions line up with dataLists.ndsTypes,
        // and selectedNds relies on that to map a position back to an object.
        List<String> nds = new ArrayList<>();
        if (dataLists.ndsTypes != null) {
            for (NdsObject ndsObject : dataLists.ndsTypes) {
                nds.add(ndsObject.description);
            }
        }
        ndsSpinner.setAdapter(spinnerAdapter(nds));
        ndsSpinner.setOnItemSelectedListener(this);
    }

    private <T> ArrayAdapter<T> spinnerAdapter(List<T> items) {
        // A null list becomes an empty adapter, so a list missing from the response leaves its
        // spinner empty instead of failing.
        ArrayAdapter<T> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                items != null ? items : new ArrayList<T>());
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Puts a model into the fields. Values missing from the model leave the fields empty.
     */
    private void fillForm(NewPayment model) {
        // Reset first, so a model without a matching account does not keep the account from an
        // earlier fill.
        account = null;
        if (dataLists.accounts != null) {
            for (AccountObject accountObject : dataLists.accounts) {
                // Accounts match by id or by non-empty number. The loop never stops early, so if
                // several match, the last one wins. With no match the first account is used; for
                // example, a model naming an id that is not in the list gets accounts.get(0).
                if (String.valueOf(accountObject.id).equals(model.accountID)
                        || (!TextUtils.isEmpty(model.accountNumber) && model.accountNumber.equals(accountObject.number))) {
                    account = accountObject;
                }
            }
            if (account == null && !dataLists.accounts.isEmpty()) {
                account = dataLists.accounts.get(0);
            }
        }
        showAccount();

        // Positions follow list order; when no value matches, setSelection is not called and the
        // spinner keeps its current item.
        if (dataLists.corrTypes != null) {
            for (int i = 0; i < dataLists.corrTypes.size(); i++) {
                if (dataLists.corrTypes.get(i).value != null && dataLists.corrTypes.get(i).value.equals(model.correspondentType)) {
                    corrTypeSpinner.setSelection(i);
                }
            }
        }
        // Passing false sets the name without starting a filter, so filling the form does not fire
        // a payee search.
        recipient.setText(model.correspondentFullName, false);
        inn.setText(model.correspondentInn);
        kpp.setText(model.correspondentKpp);
        accNumber.setText(model.correspondentAccountNumber);
        bik.setText(model.correspondentBankBik);

        // The model's own value wins; otherwise the default from the lists is used.
        stat.setText(!TextUtils.isEmpty(model.stat) ? model.stat : dataLists.stat);
        kbk.setText(model.kbk);
        // The OKTMO field shows model.okato, and collectPayment writes it back to okato.
        oktmo.setText(model.okato);
        if (dataLists.groundTypes != null) {
            for (int i = 0; i < dataLists.groundTypes.size(); i++) {
                if (dataLists.groundTypes.get(i).value != null && dataLists.groundTypes.get(i).value.equals(model.ground)) {
                    groundSpinner.setSelection(i);
                }
            }
        }
        if (dataLists.taxDateTypes != null) {
            for (int i = 0; i < dataLists.taxDateTypes.size(); i++) {
                if (dataLists.taxDateTypes.get(i).value != null && dataLists.taxDateTypes.get(i).value.equals(model.tax1)) {
                    taxPeriodSpinner.setSelection(i);
                }
            }
        }
        tax2.setText(model.tax2);
        tax3.setText(model.tax3);
        taxDocNum.setText(model.taxDocNum);
        taxDocDate.setText(model.taxDocDate);

        description.setText(model.description);
        amount.setText(model.amount);
        if (dataLists.ndsTypes != null) {
            for (int i = 0; i < dataLists.ndsTypes.size(); i++) {
                // VAT entries are matched by numeric id, not by position or description.
                if (dataLists.ndsTypes.get(i).id == model.ndsType) {
                    ndsSpinner.setSelection(i);
                }
            }
        }
        // The total is recomputed once the amount and VAT are both in place.
        updateTotal();
    }

    private void showAccount() {
        if (account != null) {
            // Locale.ENGLISH keeps a dot separator: a balance of 1234.5 shows as "1234.50"
            // followed by the currency symbol.
            accountView.setText(account.name + "  " + String.format(Locale.ENGLISH, "%.2f", account.balance)
                    + Symbols.getCurrency(account.currency));
        } else {
            accountView.setText("Выберите счет");
        }
    }

    private boolean isTax() {
        CorrType corrType = (CorrType) corrTypeSpinner.getSelectedItem();
        // "NALOG" and "TAMOZH" mark tax-style payments, which control the tax block, stricter INN
        // and KBK/OKTMO checks, and tax field collection; no selection counts as not tax.
        return corrType != null && ("NALOG".equals(corrType.value) || "TAMOZH".equals(corrType.value));
    }

    private NdsObject selectedNds() {
        int position = ndsSpinner.getSelectedItemPosition();
        // The position is -1 when nothing is selected; the range check also guards against a
        // spinner that is out of step with the list.
        if (dataLists == null || dataLists.ndsTypes == null || position < 0 || position >= dataLists.ndsTypes.size()) {
            return null;
        }
        return dataLists.ndsTypes.get(position);
    }

    /**
     * "Итого" with the VAT of the chosen kind, as NdsHelper counts it.
     */
    private void updateTotal() {
        NdsObject nds = selectedNds();
        if (nds == null) {
            total.setText("");
            return;
        }
        try {
            // A comma is turned into a dot, so "1500,5" is passed as "1500.5"; the account's
            // currency is passed, or null when no account is set.
            NdsCalculated calculated = NdsHelper.checkOut(getActivity(), dataLists.ndsTypes,
                    amount.getText().toString().trim().replace(',', '.'), nds.id, account != null ? account.currency : null);
            total.setText(NdsHelper.setAmount(calculated));
        } catch (NumberFormatException e) {
            total.setText("");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.form_account:
                trackEvent(Events.NEW_PAYMENT_FORM_ACCOUNT);
                // The dialog cannot open before the lists load; the tap is still tracked.
                if (dataLists == null) {
                    break;
                }
                final AlertDialogAdapter accountsAdapter = new AlertDialogAdapter(getActivity(), dataLists.accounts);
                new AlertDialog.Builder(getActivity())
                        .setCustomTitle(LayoutInflater.from(getActivity()).inflate(R.layout.custom_title_alert_dialog_2, null))
                        .setAdapter(accountsAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                account = accountsAdapter.getItem(which);
                                // The choice is written into the model at once, so
                                // onSaveInstanceState keeps it across a recreation.
                                newPayment.accountID = String.valueOf(account.id);
                                newPayment.accountNumber = account.number;
                                showAccount();
                                updateTotal();
                            }
                        }).create().show();
                break;
            case R.id.form_next:
                trackEvent(Events.NEW_PAYMENT_FORM_NEXT);
                // check() guarantees that the account is set and the amount parses, which
                // collectPayment and the CreatePaymentTask constructor depend on.
                if (check()) {
                    new CreatePaymentTask(collectPayment()).execute();
                }
                break;
        }
    }

    /**
     * Checks every field, shows an error on each wrong one and focuses the first.
     */
    private boolean check() {
        boolean tax = isTax();
        // Errors left from the previous attempt are cleared, so only the current faults are
        // marked.
        for (EditText field : new EditText[]{recipient, inn, kpp, accNumber, bik, kbk, oktmo, description, amount}) {
            field.setError(null);
        }
        List<EditText> wrong = new ArrayList<>();
        checkField(wrong, recipient, !TextUtils.isEmpty(text(recipient)), "Укажите получателя",
                Events.NEW_PAYMENT_FORM_CORR_RECIPIENT, Events.NEW_PAYMENT_FORM_ERR_RECIPIENT);
        // The INN must have 10 or 12 digits, for example "7707083893"; an empty INN passes only
        // for non-tax payments, and 11 digits always fail.
        checkField(wrong, inn, text(inn).matches("\\d{10}|\\d{12}") || (!tax && TextUtils.isEmpty(text(inn))), "ИНН: 10 или 12 цифр",
                Events.NEW_PAYMENT_FORM_CORR_INN, Events.NEW_PAYMENT_FORM_ERR_INN);
        // The KPP is optional, but if given it must be exactly 9 digits.
        checkField(wrong, kpp, text(kpp).matches("\\d{9}") || TextUtils.isEmpty(text(kpp)), "КПП: 9 цифр",
                Events.NEW_PAYMENT_FORM_CORR_KPP, Events.NEW_PAYMENT_FORM_ERR_KPP);
        // The account number must be exactly 20 digits, with no spaces, since the text is only
        // trimmed at the ends.
        checkField(wrong, accNumber, text(accNumber).matches("\\d{20}"), "Счет получателя: 20 цифр",
                Events.NEW_PAYMENT_FORM_CORR_ACCOUNT, Events.NEW_PAYMENT_FORM_ERR_ACCOUNT);
        checkField(wrong, bik, text(bik).matches("\\d{9}"), "БИК: 9 цифр",
                Events.NEW_PAYMENT_FORM_CORR_BIK, Events.NEW_PAYMENT_FORM_ERR_BIK);
        // KBK and OKTMO are checked only for tax payments; otherwise they may hold anything.
        if (tax) {
            checkField(wrong, kbk, text(kbk).matches("\\d{20}"), "КБК: 20 цифр",
                    Events.NEW_PAYMENT_FORM_CORR_KBK, Events.NEW_PAYMENT_FORM_ERR_KBK);
            checkField(wrong, oktmo, text(oktmo).matches("\\d{8}|\\d{11}"), "ОКТМО: 8 или 11 цифр",
                    Events.NEW_PAYMENT_FORM_CORR_OKTMO, Events.NEW_PAYMENT_FORM_ERR_OKTMO);
        }
        // The purpose is checked directly instead of through checkField, so no analytics event is
        // tracked for it.
        if (TextUtils.isEmpty(text(description))) {
            description.setError("Укажите назначение платежа");
            wrong.add(description);
        }
        // A comma works as a decimal separator: "250,75" gives 250.75. Unparseable text keeps 0,
        // and a zero or negative sum fails the check.
        double sum = 0;
        try {
            sum = Double.parseDouble(text(amount).replace(',', '.'));
        } catch (NumberFormatException e) {
            // stays 0: not a number
        }
        checkField(wrong, amount, sum > 0, "Введите сумму",
                Events.NEW_PAYMENT_FORM_CORR_SUM, Events.NEW_PAYMENT_FORM_ERR_SUM);

        // Focus goes to the first wrong field in check order: recipient, INN, KPP, account, BIK,
        // KBK, OKTMO, purpose, amount.
        if (!wrong.isEmpty()) {
            wrong.get(0).requestFocus();
            return false;
        }
        // The account is checked only after every field passes, so this toast never shows
        // alongside field errors.
        if (account == null) {
            Toast.makeText(getActivity(), "Выберите счет списания", Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }

    /**
     * Each call tracks exactly one event, correct or incorrect, so every press of "Далее" logs one
     * event per checked field.
     */
    private void checkField(List<EditText> wrong, EditText field, boolean valid, String error, Events correct, Events incorrect) {
        if (valid) {
            trackEvent(correct);
        } else {
            trackEvent(incorrect);
            field.setError(error);
            wrong.add(field);
        }
    }

    /**
     * Surrounding spaces are dropped before any check or send, so " 044525225 " passes the BIK
     * check.
     */
    private static String text(TextView field) {
        return field.getText().toString().trim();
    }

    private NewPayment collectPayment() {
        // The form writes into newPayment itself rather than a copy, so ids the form does not show
        // stay in the object that is sent.
        NewPayment payment = newPayment;
        payment.accountID = String.valueOf(account.id);
        payment.accountNumber = account.number;
        CorrType corrType = (CorrType) corrTypeSpinner.getSelectedItem();
        payment.correspondentType = corrType != null && corrType.value != null ? corrType.value : "";
        payment.correspondentFullName = text(recipient);
        payment.correspondentInn = text(inn);
        payment.correspondentKpp = text(kpp);
        payment.correspondentAccountNumber = text(accNumber);
        payment.correspondentBankBik = text(bik);
        // For non-tax payments the tax fields are not cleared; they keep whatever the model
        // already held.
        if (isTax()) {
            payment.stat = text(stat);
            payment.kbk = text(kbk);
            payment.okato = text(oktmo);
            GroundType ground = (GroundType) groundSpinner.getSelectedItem();
            // With no ground or period selected, the model gets null for that field.
            payment.ground = ground != null ? ground.value : null;
            TaxDateType period = (TaxDateType) taxPeriodSpinner.getSelectedItem();
            payment.tax1 = period != null ? period.value : null;
            payment.tax2 = text(tax2);
            payment.tax3 = text(tax3);
            payment.taxDocNum = text(taxDocNum);
            payment.taxDocDate = text(taxDocDate);
        }
        payment.description = text(description);
        // The amount is reformatted with two decimals and a dot: "250,7" becomes "250.70". check()
        // has already shown that the text parses.
        payment.amount = String.format(Locale.ENGLISH, "%.2f", Double.parseDouble(text(amount).replace(',', '.')));
        // 0 is sent when no VAT kind is selected.
        payment.ndsType = selectedNds() != null ? selectedNds().id : 0;
        return payment;
    }

    // Spinners

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        switch (parent.getId()) {
            case R.id.form_corr_type:
                // The tax block's visibility is set only here, so it follows whichever type the
                // spinner ends on, whether the user or fillForm chose it.
                taxContainer.setVisibility(isTax() ? View.VISIBLE : View.GONE);
                trackEvent(isTax() ? Events.NEW_PAYMENT_FORM_PAYMENT_TAX : Events.NEW_PAYMENT_FORM_PAYMENT_CONTRACTOR);
                break;
            case R.id.form_ground:
                trackEvent(Events.NEW_PAYMENT_FORM_REASON);
                break;
            case R.id.form_nds:
                // Changing the VAT kind recomputes the total with the same amount.
                updateTotal();
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    // Payee search

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked item is taken from the adapter at the clicked position.
        payee = (SearchPayees) recipient.getAdapter().getItem(position);
        // restartLoader drops any earlier payee load, so each pick loads fresh instead of
        // returning the previous payee's result as initLoader would.
        getLoaderManager().restartLoader(LOADER_PAYEE, null, payeeCallbacks);
    }

    // Fields

    @Override
    public void beforeTextChanged(TextView textView, CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(TextView textView, CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(TextView textView, Editable s) {
        // Typing into a field closes its error popup.
        textView.setError(null);
        // The amount updates the total only after the lists arrive; before that there is no VAT
        // list to count with.
        if (textView == amount && dataLists != null) {
            updateTotal();
        }
    }

    /**
     * Payees matching the typed text, from Catalog/SearchPayees.
     */
    private static class PayeesAdapter extends BaseAdapter implements Filterable {
        private final Context context;
        /**
         * Replaced as a whole by publishResults on the UI thread, where getCount and getItem read
         * it.
         */
        private List<SearchPayees> payees = new ArrayList<>();

        PayeesAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return payees.size();
        }

        @Override
        public SearchPayees getItem(int position) {
            return payees.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, since results carry no stable key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false);
            }
            ((TextView) convertView.findViewById(android.R.id.text1)).setText(getItem(position).title);
            return convertView;
        }

        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    if (constraint != null) {
                        List<SearchPayees> found = search(constraint.toString());
                        results.values = found;
                        results.count = found.size();
                    }
                    return results;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // With no matches the adapter is invalidated instead of swapping in an empty
                    // list.
                    if (results != null && results.count > 0) {
                        payees = (List<SearchPayees>) results.values;
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }

                @Override
                public CharSequence convertResultToString(Object resultValue) {
                    // The payee's title is the text put into the field when a suggestion is
                    // chosen.
                    return ((SearchPayees) resultValue).title;
                }
            };
        }

        /**
         * Returns an empty list, never null, when the response is unsuccessful, has no items or
         * does not parse.
         */
        private static List<SearchPayees> search(String text) {
            try {
                ResponseGeneric<List<SearchPayees>> response = new Gson().fromJson(ApiCommands.getSearchPayees(text),
                        new TypeToken<ResponseGeneric<List<SearchPayees>>>() {
                        }.getType());
                if (response != null && response.success && response.items != null) {
                    return response.items;
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            return new ArrayList<>();
        }
    }

    /**
     * Accounts and lists for the form, from Payments/GetCreateData.
     */
    private static class CreateDataLoader extends CoreAsyncTaskLoader<PaymentDataLists> {

        CreateDataLoader(Context context) {
            super(context);
        }

        @Override
        public PaymentDataLists loadInBackground() {
            try {
                ResponseGeneric<PaymentDataLists> response = new Gson().fromJson(ApiCommands.getCreateData(),
                        new TypeToken<ResponseGeneric<PaymentDataLists>>() {
                        }.getType());
                // An unsuccessful response and a parse error both end as null, which
                // onLoadFinished shows as an error.
                if (response != null && response.success) {
                    return response.items;
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Creates the payment on the server and opens it for signing.
     */
    private class CreatePaymentTask extends AsyncTask<Void, Void, Integer> {
        private final NewPayment payment;
        private final String currency;

        CreatePaymentTask(NewPayment payment) {
            this.payment = payment;
            // The currency is read here on the UI thread; check() has already ensured the account
            // is set.
            this.currency = account.currency;
        }

        @Override
        protected void onPreExecute() {
            // The button is disabled so a second tap cannot create another payment while this one
            // runs.
            next.setEnabled(false);
            loader.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String response = ApiCommands.createPayment(payment);
            LOG.d("createPayment", response);
            try {
                JSONObject object = new JSONObject(response);
                if (object.optBoolean("success")) {
                    // A missing "result" or "Id" throws JSONException and ends as -1.
                    return object.getJSONObject("result").getInt("Id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // -1 marks any failure, including success=false.
            return -1;
        }

        @Override
        protected void onPostExecute(Integer paymentId) {
            // The fragment may have been detached while the request ran; then neither the views
            // nor the activity are touched.
            if (!isAdded()) {
                return;
            }
            next.setEnabled(true);
            loader.setVisibility(View.GONE);
            if (paymentId == -1) {
                Toast.makeText(getActivity(), "Не удалось создать платеж", Toast.LENGTH_LONG).show();
                return;
            }
            // "header" carries the reformatted amount, and "time" is the current time in seconds
            // as a double.
            startActivity(new Intent(getActivity(), SignPaymentActivity.class)
                    .putExtra("paymentId", paymentId)
                    .putExtra("description", payment.description)
                    .putExtra("header", payment.amount)
                    .putExtra("time", System.currentTimeMillis() / 1000d)
                    .putExtra("accept", 1)
                    .putExtra("currency", currency));
            // The form's activity closes, so going back from signing does not return to the filled
            // form.
            getActivity().finish();
        }
    }
}
