/*
 * Shows the outcome screen after a payment is signed, rejected or withdrawn. newInstance packs the
 * title, amount, outcome flag, message and currency code into the fragment's arguments, and
 * onCreateView reads them back. The flag picks a green "signed" status or a red one, the amount is
 * shown with the currency symbol from Symbols appended, and an empty message hides its row. The
 * done button finishes the hosting activity.
 */
package ru.rennezo.beat24.payments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.Symbols;

/**
 * Last step of signing or rejecting a payment: what happened to it, its description and amount.
 * "Готово" closes the payment screen.
 */
public class SignPaymentAccepted extends Fragment {

    /**
     * Bundle keys shared by newInstance and onCreateView; a value written under one key must be
     * read under the same key.
     */
    private static final String ARG_TITLE = "title";
    private static final String ARG_AMOUNT = "amount";
    private static final String ARG_ACCEPTED = "accepted";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CURRENCY = "currency";

    /**
     * accepted true: the payment is signed and sent to the bank; false: it was rejected or
     * withdrawn, and message says why.
     */
    public static SignPaymentAccepted newInstance(String title, String amount, boolean accepted, String message, String currency) {
        // Values go into the arguments Bundle rather than into fields, so Android can rebuild the
        // fragment with them after a recreation.
        SignPaymentAccepted fragment = new SignPaymentAccepted();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_AMOUNT, amount);
        args.putBoolean(ARG_ACCEPTED, accepted);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_CURRENCY, currency);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sign_payment_accepted, container, false);
        Bundle args = getArguments();

        TextView status = (TextView) v.findViewById(R.id.accepted_status);
        // On false, the message text decides between withdrawn and rejected, so a rejection with
        // no message shows "Платеж отклонен".
        if (args.getBoolean(ARG_ACCEPTED)) {
            status.setText("Платеж подписан и отправлен в банк");
            status.setTextColor(getResources().getColor(R.color.status_green));
        } else {
            // a withdrawn payment's message, as SignButtonFragment passes it, starts with "Платеж отозван"
            status.setText(args.getString(ARG_MESSAGE, "").startsWith("Платеж отозван") ? "Платеж отозван" : "Платеж отклонен");
            status.setTextColor(getResources().getColor(R.color.status_red));
        }
        ((TextView) v.findViewById(R.id.accepted_title)).setText(args.getString(ARG_TITLE));
        ((TextView) v.findViewById(R.id.accepted_amount)).setText(args.getString(ARG_AMOUNT) + Symbols.getCurrency(args.getString(ARG_CURRENCY)));

        TextView message = (TextView) v.findViewById(R.id.accepted_message);
        // TextUtils.isEmpty covers both a missing and an empty message, so the row is hidden
        // rather than shown blank.
        if (TextUtils.isEmpty(args.getString(ARG_MESSAGE))) {
            message.setVisibility(View.GONE);
        } else {
            message.setText(args.getString(ARG_MESSAGE));
        }

        v.findViewById(R.id.accepted_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishes the whole hosting activity, not just this fragment, so the user leaves
                // the payment screen.
                getActivity().finish();
            }
        });

        // Runs after every text is set and passes the whole inflated view to FontManager with the
        // regular typeface.
        FontManager.getInstance(getActivity()).apply(v, FontManager.TYPEFACE.ROBOTO_REGULAR);
        return v;
    }
}
