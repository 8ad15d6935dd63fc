/*
 * Shows an unsigned payment from its arguments and loads its full details through
 * PaymentInfoLoader while the buttons are already usable. Each accepted tap builds an ActionTask,
 * which reads the field values on the UI thread, makes one or two ApiCommands calls in the
 * background and reduces the answer to the "success" flag. onPostExecute then replaces the payment
 * container with the SMS step or the result screen, or shows the code field. The loaded payment
 * decides between rejecting and withdrawing and gives a repeat its account and VAT kind.
 * codeRequested turns a withdraw from its first call into its second.
 */
package ru.rennezo.beat24.payments;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreFragment;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.Payment;
import ru.rennezo.beat24.utils.CustomEditText;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.Symbols;

/**
 * A payment that is not signed yet, with the buttons its "accept" mode asks for: 1 sign or
 * reject, 3 repeat with a new amount and description, 0 reject. Signing and repeating ask the
 * server for an SMS code (a SignPayment without SmsCode) and go on to SignSmsPaymentFragment.
 * Rejecting a payment that is already signed withdraws it, confirmed by an SMS code.
 */
public class SignButtonFragment extends CoreFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Payment> {

    /**
     * Values of the "accept" argument. Any value other than 1 or 3 gets the reject-only layout
     * through the default branch.
     */
    public static final int ACCEPT_REJECT = 0;
    public static final int ACCEPT_SIGN = 1;
    public static final int ACCEPT_REPEAT = 3;

    private static final String ARG_PAYMENT_ID = "paymentId";
    private static final String ARG_DESCRIPTION = "description";
    private static final String ARG_HEADER = "header";
    private static final String ARG_TIME = "time";
    private static final String ARG_ACCEPT = "accept";
    private static final String ARG_PAYMENT_TO_DEL = "paymentToDel";
    private static final String ARG_DETAILS = "details";
    private static final String ARG_CURRENCY = "currency";

    /**
     * Internal codes for ActionTask, chosen in onClick. They are separate from the ACCEPT values.
     */
    private static final int ACTION_SIGN = 1;
    private static final int ACTION_REPEAT = 2;
    private static final int ACTION_REJECT = 3;
    private static final int ACTION_WITHDRAW = 4;

    private int paymentId;
    private String description;
    /**
     * The header after formatAmount, with two decimals and a dot. It is shown on screen, passed on
     * to the next screens and used as the starting repeat amount.
     */
    private String amountText;
    private int accept;
    /**
     * Not used here. It is only passed on to SignSmsPaymentFragment.
     */
    private int paymentToDel;
    private String currency;

    /**
     * Details from the server: the payee, and what a repeat sends. Null until loaded.
     */
    private Payment payment;
    /**
     * Becomes true after the first withdraw call, the one without a code, succeeds. After that,
     * withdraw sends the entered code and reports a failure as a wrong code.
     */
    private boolean codeRequested = false;

    private TextView name;
    private CustomEditText repeatAmount;
    private CustomEditText repeatDescription;
    private CustomEditText reason;
    private CustomEditText code;
    private ImageView loader;
    private Button signButton;
    private Button rejectButton;

    /**
     * header is the amount as text, time the creation date in seconds; details may be null.
     */
    public static SignButtonFragment newInstance(int paymentId, String description, String header, double time, int accept, int paymentToDel, String details, String currency) {
        // The values go into the arguments bundle so they are there again when the fragment is
        // recreated. onCreate reads them back, and it needs this bundle to be set.
        SignButtonFragment fragment = new SignButtonFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAYMENT_ID, paymentId);
        args.putString(ARG_DESCRIPTION, description);
        args.putString(ARG_HEADER, header);
        args.putDouble(ARG_TIME, time);
        args.putInt(ARG_ACCEPT, accept);
        args.putInt(ARG_PAYMENT_TO_DEL, paymentToDel);
        args.putString(ARG_DETAILS, details);
        args.putString(ARG_CURRENCY, currency);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        paymentId = args.getInt(ARG_PAYMENT_ID);
        description = args.getString(ARG_DESCRIPTION);
        // Example: header "1234,5" becomes "1234.50". A null or empty header becomes "".
        amountText = formatAmount(args.getString(ARG_HEADER));
        accept = args.getInt(ARG_ACCEPT);
        paymentToDel = args.getInt(ARG_PAYMENT_TO_DEL);
        currency = args.getString(ARG_CURRENCY);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_button, container, false);
        Bundle args = getArguments();

        // Stays empty until onLoadFinished gives it the payee name.
        name = (TextView) v.findViewById(R.id.sign_name);
        ((TextView) v.findViewById(R.id.sign_amount)).setText(amountText + Symbols.getCurrency(currency));
        ((TextView) v.findViewById(R.id.sign_description)).setText(description);

        TextView date = (TextView) v.findViewById(R.id.sign_date);
        // The time is in seconds. It is cut to a whole number before conversion to milliseconds.
        // Zero or a negative value hides the date.
        double time = args.getDouble(ARG_TIME);
        if (time > 0) {
            date.setText(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(new Date(TimeUnit.SECONDS.toMillis((long) time))));
        } else {
            date.setVisibility(View.GONE);
        }
        TextView details = (TextView) v.findViewById(R.id.sign_details);
        // TextUtils.isEmpty covers both null and "", so missing details hide the view.
        if (TextUtils.isEmpty(args.getString(ARG_DETAILS))) {
            details.setVisibility(View.GONE);
        } else {
            details.setText(args.getString(ARG_DETAILS));
        }

        repeatAmount = (CustomEditText) v.findViewById(R.id.sign_repeat_amount);
        repeatDescription = (CustomEditText) v.findViewById(R.id.sign_repeat_description);
        reason = (CustomEditText) v.findViewById(R.id.sign_reason);
        code = (CustomEditText) v.findViewById(R.id.sign_code);
        signButton = (Button) v.findViewById(R.id.sign_button);
        rejectButton = (Button) v.findViewById(R.id.sign_reject);
        signButton.setOnClickListener(this);
        rejectButton.setOnClickListener(this);

        // Shown and animating from the start while the details load. onLoadFinished hides it.
        loader = (ImageView) v.findViewById(R.id.sign_loader);
        MainApplication.setLoaderSize(loader);
        ((AnimationDrawable) loader.getBackground()).start();

        switch (accept) {
            case ACCEPT_SIGN:
                signButton.setText("Подписать");
                rejectButton.setText("Отклонить");
                break;
            case ACCEPT_REPEAT:
                v.findViewById(R.id.sign_repeat_container).setVisibility(View.VISIBLE);
                // The repeat form starts from the same amount and description. The user edits them
                // before tapping "Повторить".
                repeatAmount.setText(amountText);
                repeatDescription.setText(description);
                signButton.setText("Повторить");
                rejectButton.setVisibility(View.GONE);
                break;
            // The reason field is visible from the start, so the first reject tap goes straight to
            // the checks in onClick.
            default:
                reason.setVisibility(View.VISIBLE);
                signButton.setVisibility(View.GONE);
                rejectButton.setText("Отклонить");
                break;
        }

        // The "paymentID" key must match the one onCreateLoader reads. initLoader with id 0 reuses
        // an existing loader after recreation and delivers its last result again.
        Bundle bundle = new Bundle();
        bundle.putInt("paymentID", paymentId);
        getLoaderManager().initLoader(0, bundle, this);

        FontManager.getInstance(getActivity()).apply(v, FontManager.TYPEFACE.ROBOTO_REGULAR);
        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.sign_button:
                if (accept == ACCEPT_REPEAT) {
                    repeatAmount.setError(null);
                    repeatDescription.setError(null);
                    // parseAmount returns 0 for text that is not a number, so "abc", "0" and "-5"
                    // all fail here. "10,5" passes as 10.5.
                    if (parseAmount(repeatAmount.getText().toString()) <= 0) {
                        repeatAmount.setError("Введите сумму");
                        break;
                    }
                    if (TextUtils.isEmpty(repeatDescription.getText().toString().trim())) {
                        repeatDescription.setError("Введите назначение платежа");
                        break;
                    }
                    if (payment == null) {
                        // The details give the account and VAT kind a repeat sends.
                        Toast.makeText(getActivity(), loader.getVisibility() == View.VISIBLE ? "Платеж еще загружается" : "Не удалось загрузить платеж", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // The event is tracked only after every check has passed.
                    trackEvent(Events.PAYMENT_REPEAT_CONFIRM);
                    new ActionTask(ACTION_REPEAT).execute();
                } else {
                    // Reached in SIGN mode. In reject-only mode the sign button is hidden.
                    new ActionTask(ACTION_SIGN).execute();
                }
                break;
            case R.id.sign_reject:
                if (reason.getVisibility() != View.VISIBLE) {
                    // From the signing screen the first tap asks for the reason.
                    reason.setVisibility(View.VISIBLE);
                    reason.requestFocus();
                    // Hiding sign turns the screen into a reject form for the next tap.
                    signButton.setVisibility(View.GONE);
                    break;
                }
                reason.setError(null);
                code.setError(null);
                if (TextUtils.isEmpty(reason.getText().toString().trim())) {
                    reason.setError("Укажите причину");
                    break;
                }
                // Without loaded details, or when the status is not "Signed" in any case, the
                // payment is rejected rather than withdrawn.
                if (payment != null && "Signed".equalsIgnoreCase(payment.signStatus)) {
                    // On the first withdraw tap no code is asked yet, so an empty code is allowed.
                    // After the SMS request an empty code stops here.
                    if (codeRequested && TextUtils.isEmpty(code.getText().toString().trim())) {
                        code.setError("Введите код из СМС");
                        break;
                    }
                    new ActionTask(ACTION_WITHDRAW).execute();
                } else {
                    new ActionTask(ACTION_REJECT).execute();
                }
                break;
        }
    }

    @Override
    public Loader<Payment> onCreateLoader(int id, Bundle args) {
        return new PaymentInfoLoader(getActivity(), args.getInt("paymentID"));
    }

    @Override
    public void onLoadFinished(Loader<Payment> l, Payment data) {
        // The loader is hidden even for a null result. Then the name stays blank, a repeat is
        // refused and reject never becomes withdraw.
        loader.setVisibility(View.GONE);
        payment = data;
        if (payment != null) {
            name.setText(payment.corrFullName);
            // The label changes only while reject is visible, so never in REPEAT mode.
            if ("Signed".equalsIgnoreCase(payment.signStatus) && rejectButton.getVisibility() == View.VISIBLE) {
                rejectButton.setText("Отозвать");
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Payment> l) {
    }

    private static String formatAmount(String amount) {
        if (TextUtils.isEmpty(amount)) {
            return "";
        }
        // Locale.ENGLISH keeps a dot as the separator. A Russian default locale would give a
        // comma.
        return String.format(Locale.ENGLISH, "%.2f", parseAmount(amount));
    }

    private static double parseAmount(String amount) {
        try {
            // The comma is replaced so "10,5" parses. Null throws NullPointerException and "1 000"
            // throws NumberFormatException, and both give 0.
            return Double.parseDouble(amount.trim().replace(',', '.'));
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }

    /**
     * No back stack entry is added, so Back does not return to this screen.
     */
    private void showSmsStep(String title, String amount, int id) {
        getFragmentManager().beginTransaction()
                .replace(R.id.payment_containter, SignSmsPaymentFragment.newInstance(title, amount, id, paymentToDel, currency))
                .commit();
    }

    /**
     * Runs one server step of the chosen action and moves the screen on, or shows what failed.
     */
    private class ActionTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * These are read in the constructor on the UI thread because doInBackground must not touch
         * the views.
         */
        private final int action;
        private final String reasonText;
        private final String codeText;
        private final String newAmount;
        private final String newDescription;
        /**
         * Set in doInBackground for a repeat and read in onPostExecute. AsyncTask makes that write
         * visible there.
         */
        private int newPaymentId;

        ActionTask(int action) {
            this.action = action;
            reasonText = reason.getText().toString().trim();
            codeText = code.getText().toString().trim();
            // Computed for every action but used only by a repeat. "10,5" gives "10.50".
            newAmount = String.format(Locale.ENGLISH, "%.2f", parseAmount(repeatAmount.getText().toString()));
            newDescription = repeatDescription.getText().toString().trim();
        }

        @Override
        protected void onPreExecute() {
            // Both buttons are disabled so a second tap cannot start another task while this one
            // runs.
            loader.setVisibility(View.VISIBLE);
            signButton.setEnabled(false);
            rejectButton.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                switch (action) {
                    case ACTION_SIGN:
                        // A null code makes this the call that asks for the SMS code. On success
                        // the screen moves to the code entry.
                        return success(ApiCommands.approveSigning(paymentId, null));
                    case ACTION_REPEAT:
                        // When the payment's ndsType is not an integer, null included,
                        // Integer.parseInt throws NumberFormatException and 0 is sent.
                        int ndsType = 0;
                        try {
                            ndsType = Integer.parseInt(payment.ndsType);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        // Two calls: the repeat creates a new payment, and the SMS code is then
                        // asked for that payment's id. For example,
                        // {"success":true,"result":{"Id":42}} signs payment 42. A failed repeat
                        // makes no second call.
                        JSONObject repeated = new JSONObject(ApiCommands.repeatPayment(paymentId, newAmount, payment.accID, payment.accNumber, newDescription, ndsType));
                        if (!repeated.optBoolean("success")) {
                            return false;
                        }
                        newPaymentId = repeated.getJSONObject("result").getInt("Id");
                        return success(ApiCommands.approveSigning(newPaymentId, null));
                    case ACTION_REJECT:
                        // The API takes an array of ids. Here it holds just this one.
                        return success(ApiCommands.rejectSigning(new int[]{paymentId}, reasonText));
                    case ACTION_WITHDRAW:
                        // The first call, without a code, has the code sent by SMS.
                        return success(ApiCommands.revokeSigning(paymentId, reasonText, codeRequested ? codeText : ""));
                }
            } catch (JSONException e) {
                // Any response that is not valid JSON, or that lacks result or Id, ends here and
                // counts as a failure.
                e.printStackTrace();
            }
            return false;
        }

        private boolean success(String response) throws JSONException {
            LOG.d("SignButtonFragment", response);
            // A missing "success" key counts as false.
            return new JSONObject(response).optBoolean("success");
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The fragment may have been detached while the call ran. Then its views and activity
            // are not used.
            if (!isAdded()) {
                return;
            }
            loader.setVisibility(View.GONE);
            signButton.setEnabled(true);
            rejectButton.setEnabled(true);
            if (!success) {
                String error;
                switch (action) {
                    case ACTION_REPEAT:
                        error = "Не удалось повторить платеж";
                        break;
                    case ACTION_REJECT:
                        error = "Не удалось отклонить платеж";
                        break;
                    case ACTION_WITHDRAW:
                        error = codeRequested ? "Некорректный код подтверждения из смс" : "Не удалось отозвать платеж";
                        break;
                    default:
                        // The default covers ACTION_SIGN, whose call only asks for the SMS code.
                        error = "Не удалось отправить код подтверждения";
                        break;
                }
                Toast.makeText(getActivity(), error, Toast.LENGTH_LONG).show();
                return;
            }
            Fragment next = null;
            switch (action) {
                case ACTION_SIGN:
                    // Sign continues with the original description, amount and id. A repeat
                    // continues with the new ones.
                    showSmsStep(description, amountText, paymentId);
                    break;
                case ACTION_REPEAT:
                    showSmsStep(newDescription, newAmount, newPaymentId);
                    break;
                case ACTION_REJECT:
                    next = SignPaymentAccepted.newInstance(description, amountText, false, reasonText, currency);
                    break;
                case ACTION_WITHDRAW:
                    // The first successful withdraw only asks for the code and shows its field.
                    // The second, with the code, ends on the result screen.
                    if (!codeRequested) {
                        codeRequested = true;
                        code.setVisibility(View.VISIBLE);
                        code.requestFocus();
                        rejectButton.setText("Подтвердить");
                        Toast.makeText(getActivity(), "Код подтверждения отправлен по СМС", Toast.LENGTH_LONG).show();
                    } else {
                        next = SignPaymentAccepted.newInstance(description, amountText, false, "Платеж отозван: " + reasonText, currency);
                    }
                    break;
            }
            if (next != null) {
                // Only reject and the final withdraw set next. The SMS steps have already replaced
                // the container.
                getFragmentManager().beginTransaction().replace(R.id.payment_containter, next).commit();
            }
        }
    }
}
