/*
 * Shows a fixed layout for when there are no payments to repeat. RepeatPaymentFragment swaps it
 * into the same container when its loads return no payment.
 */
package ru.rennezo.beat24.payments.repeatpayment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ru.rennezo.beat24.R;

public class RepeatPaymentEmptyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_repeat_payment_empty, container, false);
    }
}
