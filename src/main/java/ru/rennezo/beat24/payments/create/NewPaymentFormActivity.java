/*
 * Screen that shows the payment form under a fixed action bar title with an Up arrow. The payment
 * model arrives as JSON text under KEY_NEW_PAYMENT in the launching intent and is handed to the
 * form fragment, which is added only on first creation. Up logs a form-back event and closes the
 * screen.
 */
package ru.rennezo.beat24.payments.create;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.core.CoreActivity;

public class NewPaymentFormActivity extends CoreActivity {
    /**
     * Extra key under which the caller puts the model's JSON text.
     */
    public static final String KEY_NEW_PAYMENT = "newPayment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_new_form);

        final ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.color.trans);
        actionBar.setTitle("\u041d\u043e\u0432\u044b\u0439 \u043f\u043b\u0430\u0442\u0435\u0436");

        // Null when the intent carries no such extra; the string is passed on unread.
        String newPayment = getIntent().getStringExtra(KEY_NEW_PAYMENT);

        // Only on first creation: after recreation the fragment manager brings back the form
        // fragment with what the user entered.
        if (savedInstanceState == null) {
            FragmentTransaction fTrans = getSupportFragmentManager().beginTransaction();
            fTrans.replace(R.id.payment_containter, NewPaymentFormFragment.newInstance(newPayment));
            fTrans.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                trackEvent(Events.NEW_PAYMENT_FORM_BACK);
                this.finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
