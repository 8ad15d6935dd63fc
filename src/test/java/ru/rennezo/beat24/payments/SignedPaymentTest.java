/*
 * Opens a signed payment found by search and checks its details screen and the repeat screen. It
 * then withdraws the payment from the list with a reason and an SMS code, checking that the
 * server's status for payment 106 changes only after the right code.
 */
package ru.rennezo.beat24.payments;

import android.view.View;
import android.widget.SearchView;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.stubserver.Payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class SignedPaymentTest {

    @Test
    public void aSignedPaymentShowsItsDetailsAndIsWithdrawnWithTheSmsCode() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        host.row("list_drawer", 2);
        ((SearchView) host.find("payments_list_search")).setQuery("Клининг", false);
        host.waitFor(0.5);
        // The first row of the filtered current tab opens the payment's details.
        host.row("payments_list", 0);
        assertEquals("ООО «Клининг Плюс»", NewPaymentTest.text(host, "payment_name"));
        assertEquals("18400.00 ₽", NewPaymentTest.text(host, "payment_amount"));
        assertTrue(NewPaymentTest.text(host, "payment_corr_info"), NewPaymentTest.text(host, "payment_corr_info")
                .endsWith("ИНН 7728123450 КПП 772801001\nБИК 044525225"));
        assertEquals("В обработке", NewPaymentTest.text(host, "textViewStatus"));
        host.click("payment_repeat");
        assertEquals(View.VISIBLE, host.find("sign_date").getVisibility());
        host.back();
        // Two backs leave the repeat screen and then the details, returning to the list.
        host.back();

        // swiped open, the row offers to withdraw it
        PaymentsListTest.tab(host, 0).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.payment_withdraw).performClick();
        // settle lets the withdraw screen open after the click.
        host.settle();
        assertEquals("Отозвать", NewPaymentTest.text(host, "sign_reject"));
        host.type("sign_reason", "Ошибка в сумме");
        host.click("sign_reject");
        host.type("sign_code", "99999");
        // A wrong code keeps the payment in status send on the server.
        host.click("sign_reject");
        assertEquals("send", PaymentsListTest.payment(106).get("Status").getAsString());
        host.type("sign_code", Payments.lastSms("demo"));
        // The code the server issued for demo completes the withdrawal.
        host.click("sign_reject");
        assertEquals("Платеж отозван", NewPaymentTest.text(host, "accepted_status"));
        assertEquals("Платеж отозван: Ошибка в сумме", NewPaymentTest.text(host, "accepted_message"));
        assertEquals("cancel", PaymentsListTest.payment(106).get("Status").getAsString());
    }
}
