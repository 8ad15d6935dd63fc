/*
 * Shows payments in a tabbed ViewPager with a search field and a floating button that opens the
 * new-payment chooser. Search typing is debounced: searchRunnable is posted on the search view and
 * then passes a filter word to the pager adapter. Row actions from PaymentsListAdapter arrive
 * through PaymentActionListener. Each one opens SignPaymentActivity with the payment's fields and
 * an accept mode. onCreate must run first, because the callbacks rely on the adapter and
 * searchView it sets up.
 */
package ru.rennezo.beat24.payments.list;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.melnykov.fab.FloatingActionButton;
import com.viewpagerindicator.TabPageIndicator;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.core.CoreActivity;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.AffairsObject_v2;
import ru.rennezo.beat24.objects.affairs.Payment;
import ru.rennezo.beat24.payments.SignButtonFragment;
import ru.rennezo.beat24.payments.SignPaymentActivity;
import ru.rennezo.beat24.payments.create.NewPaymentFragment;
import ru.rennezo.beat24.utils.FontManager;
import ru.rennezo.beat24.utils.SearchViewStyle;

public class PaymentsListActivity extends CoreActivity implements View.OnClickListener,
        PaymentsListAdapter.PaymentActionListener, SearchView.OnQueryTextListener{
    /**
     * Holds the most recently shown chooser dialog.
     */
    DialogFragment dialogFragment;
    private PaymentsPagerAdapter adapter;
    private ProgressDialog progressDialog;
    private SearchView searchView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_list);
        adapter = new PaymentsPagerAdapter(getSupportFragmentManager());
        ViewPager viewPager = (ViewPager) findViewById(R.id.payments_list_pager);
        viewPager.setAdapter(adapter);
        TabPageIndicator tabPageIndicator = (TabPageIndicator) findViewById(R.id.payments_list_indicator);
        // The indicator builds its tabs from the pager's adapter, so the adapter is set before
        // binding.
        tabPageIndicator.setViewPager(viewPager);
        initActionBar();
        searchView = (SearchView) findViewById(R.id.payments_list_search);
        searchView.setOnQueryTextListener(this);
        SearchViewStyle.styleSearchView(searchView, this);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.payments_list_fab);
        fab.setOnClickListener(this);
        progressDialog = new ProgressDialog(this);
        // Together with setCancelable(false), neither back nor an outside touch can close this
        // progress dialog.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        searchView.clearAnimation();
        // Returning false leaves submit to the SearchView's default handling; filtering happens
        // only in onQueryTextChange.
        return false;
    }

    /**
     * Kept as a single field so removeCallbacks can find and drop the pending instance. For
     * example, "ab" clears the filter and "abc" filters by "abc".
     */
    Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            // Reads the query at run time, not the text from the keystroke that scheduled this, so
            // it always uses the latest input. Two characters or fewer show every payment again.
            String query = searchView.getQuery().toString();
            adapter.setSearchWord(query.length() > 2 ? query : "");
        }
    };

    @Override
    public boolean onQueryTextChange(String s) {
        // Each keystroke drops the pending search, so the adapter is updated only after 300ms
        // without typing.
        searchView.removeCallbacks(searchRunnable);
        searchView.postDelayed(searchRunnable, 300);
        // Returning true marks the change as handled by this listener.
        return true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplies the medium typeface to the tab indicator on every start.
        MainApplication.getFontManager(this).apply(findViewById(R.id.payments_list_indicator), FontManager.TYPEFACE.ROBOTO_MEDIUM);
    }

    private void initActionBar() {
        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayShowCustomEnabled(true);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.color.trans);
        actionBar.setTitle("Платежи");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.payments_list_fab:
                // The no-argument instance has no button position, so the dialog's pivot falls
                // back to the bottom-right corner.
                dialogFragment = NewPaymentFragment.getInstance();
                dialogFragment.show(getSupportFragmentManager(), NewPaymentFragment.class.getName());
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes the activity; any other item goes to the superclass, whose result is
        // returned.
        boolean handled = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;

        }
        return handled;
    }

    /**
     * Checks run in order. A sign status of "Signed" in any letter case wins whatever the tab, and
     * passes the whole payment as JSON. A null sign status fails that check and falls through.
     * Current-tab payments whose status is not exactly "end" then open for signing with
     * ACCEPT_SIGN, and a null status also opens. History-tab rows do nothing.
     */
    @Override
    public void openPayment(PaymentsListAdapter.ViewHolder payment) {
        final AffairsObject_v2 order = payment.paymentOrders;
        LOG.d(this, "openPayment("+ order +");");
        if ("Signed".equalsIgnoreCase(((Payment)payment.paymentOrders.item).signStatus)) {
            startActivity(new Intent(this, SignPaymentActivity.class).
                    putExtra("paymentOrders", ((Payment)payment.paymentOrders.item).toJson()));
        } else if (payment.type == PaymentsListFragment.TYPE.CURRENT) {
            if (!"end".equals(((Payment)order.item).status)) {
            // The amount is turned into text for the header by string concatenation.
            startActivity(new Intent(this, SignPaymentActivity.class).
                        putExtra("paymentId", ((Payment) order.item).id).
                        putExtra("description", ((Payment) order.item).description).
                        putExtra("header", "" + ((Payment) order.item).amount).
                        putExtra("time", ((Payment) order.item).time).
                        putExtra("accept", SignButtonFragment.ACCEPT_SIGN).
                        putExtra("currency", ((Payment) order.item).currency));
           }
        } else if (payment.type == PaymentsListFragment.TYPE.HISTORY) {

        }
    }

    @Override
    public void signPayment(PaymentsListAdapter.ViewHolder payment) {

    }

    /**
     * Opens the sign screen in reject mode with the same payment extras as signing, plus the fixed
     * paymentToDel value.
     */
    @Override
    public void rejectPayment(PaymentsListAdapter.ViewHolder paymentHolder) {
        final AffairsObject_v2 payment = paymentHolder.paymentOrders;
        startActivity(new Intent(this, SignPaymentActivity.class).
                putExtra("paymentId", ((Payment)payment.item).id).
                putExtra("description", ((Payment)payment.item).description).
                putExtra("header", "" + ((Payment)payment.item).amount).
                putExtra("time", ((Payment)payment.item).time).
                putExtra("accept", SignButtonFragment.ACCEPT_REJECT).putExtra("paymentToDel", -1231).
                putExtra("currency", ((Payment)payment.item).currency));
    }

    /**
     * Same extras as rejecting, but with ACCEPT_REPEAT as the accept mode.
     */
    @Override
    public void repeatPayment(PaymentsListAdapter.ViewHolder payment) {
        final AffairsObject_v2 order = payment.paymentOrders;
        startActivity(new Intent(this, SignPaymentActivity.class).
                putExtra("paymentId", ((Payment) order.item).id).
                putExtra("description", ((Payment) order.item).description).
                putExtra("header", "" + ((Payment) order.item).amount).
                putExtra("time", ((Payment) order.item).time).
                putExtra("accept", SignButtonFragment.ACCEPT_REPEAT).putExtra("paymentToDel", -1231).
                putExtra("currency", ((Payment) order.item).currency));
    }

    /**
     * Withdrawing reuses the reject flow unchanged, so both actions open the same screen with
     * ACCEPT_REJECT.
     */
    @Override
    public void withdrawPayment(PaymentsListAdapter.ViewHolder payment) {
        rejectPayment(payment);
    }
}
