/*
 * Hosts the payment screen and chooses the fragment for its container from the launch intent. An
 * order encoded as JSON under paymentOrders leads to the signed-payment view; otherwise the loose
 * extras go to the signing form. The accept field is filled only on that second path and is read
 * when Home is tapped, so the back-tap analytics depend on what the intent carried.
 */
package ru.rennezo.beat24.payments;

import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.PlustButtonActivity;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.core.CoreActivity;
import ru.rennezo.beat24.objects.PaymentOrders;

public class SignPaymentActivity extends CoreActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_payment);


        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setIcon(R.color.trans);
            actionBar.setTitle("Платеж");
        }
        // Both checks run before getString, so a missing bundle or a missing key both lead to the
        // else branch.
        if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("paymentOrders")){

            PaymentOrders paymentOrders = PaymentOrders.fromJson(getIntent().getExtras().getString("paymentOrders"));
            // A fragment is placed only when the status matches Signed in any letter case. Any
            // other status leaves the container as the layout defines it.
            if ("Signed".equalsIgnoreCase(paymentOrders.signStatus)) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.payment_containter, SignedPaymentFragment.newInstance(paymentOrders.id))
                        .commit();
                if (actionBar!=null) {
                    actionBar.setTitle("Параметры платежа");
                }
            }

        }else{
            Bundle b = getIntent().getExtras();
            // These defaults survive only when there are no extras at all. With extras present,
            // Bundle.getInt gives 0 for a missing paymentId, so paymentID becomes 0 rather than
            // -1.
            int paymentID = -1;
            int paymentToDel = 0;
            String description=null,header=null,details=null,currency=null;
            double time =0.0;
            if (b != null) {
                paymentID = b.getInt("paymentId");
                description = b.getString("description");
                header = b.getString("header");
                time = b.getDouble("time");
                accept = b.getInt("accept");
                paymentToDel = b.getInt("paymentToDel");
                details = b.getString("details");
                currency = b.getString("currency");
            }
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.payment_containter, SignButtonFragment
                            .newInstance(paymentID, description, header, time, accept, paymentToDel, details,currency))
                    .commit();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.global, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Static and stateless: it uses nothing from the given context except its input method
     * service.
     */
    public static void closeKeyboard(final Context c, final IBinder windowToken) {
        InputMethodManager mgr = (InputMethodManager) c
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.hideSoftInputFromWindow(windowToken, 0);
    }
    /**
     * Stays 0 unless the else branch of onCreate reads an accept extra. It is compared with
     * SignButtonFragment.ACCEPT_REPEAT when Home is tapped.
     */
    int accept = 0;
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.action_question:
                // NO_ANIMATION suppresses the transition, and finish removes this screen so Back
                // from the new one does not return here.
                Intent intent = new Intent(getApplicationContext(),PlustButtonActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                finish();
                break;

            case android.R.id.home:
                MainApplication.mixpanel.track("Тап на кнопку «Назад» // платеж ", null);
                if(accept == SignButtonFragment.ACCEPT_REPEAT) trackEvent(Events.PAYMENT_REPEAT_BACK);

                // The focused view may be absent or detached, so both checks guard the token
                // before the keyboard is hidden.
                if (getCurrentFocus()!=null && getCurrentFocus().getWindowToken()!=null) {
                    closeKeyboard(this, getCurrentFocus().getWindowToken());
                }
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;

    }

}
