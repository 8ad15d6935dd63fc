/*
 * Hosts the repeat-payment screen. It sets the layout and sets up the action bar with a title and
 * an up arrow. On first creation it places a RepeatPaymentFragment in the container. Pressing up
 * records two analytics calls and then acts like back.
 */
package ru.rennezo.beat24.payments.repeatpayment;

import android.app.ActionBar;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MenuItem;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.core.CoreActivity;

/**
 * All loading and searching happens in the hosted fragment; the activity only owns the action bar
 * and the up handling.
 */
public class RepeatPaymentActivity extends CoreActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_repeat_payment);

        ActionBar actionBar;


        actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setIcon(R.color.trans);
        actionBar.setTitle("Повторение платежа");
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Only on first creation: after recreation the fragment manager brings back the fragment
        // restored into the container.
        if (savedInstanceState == null) {
            fragmentManager
                    .beginTransaction()
                    .replace(R.id.repeatContainer, new RepeatPaymentFragment())
                    .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Both tracking calls run before onBackPressed, which may finish the activity.
            trackEvent(Events.PAYMENT_REPEAT_BACK);
            MainApplication.mixpanel.track("Тап по кнопке назад // повтор платежа",null);
            onBackPressed();
        }
        // Returning true for every item marks any menu selection as handled, not only home.
        return (true);
    }
}
