/*
 * Exercises the new-payment screens end to end against the stub bank server. Each test starts
 * through plusMenu, which logs in as demo, opens the payments list and picks an entry of its plus
 * menu. The form is then filled by hand or from a photo, and the result is checked by reading the
 * server's stored payment back through PaymentsListTest.payment, using the id the next screen
 * received. Signing goes through enterSms, which takes the code the server issued last, so it must
 * follow the click that asked for one.
 */
package ru.rennezo.beat24.payments;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.payments.create.NewPaymentFormActivity;
import ru.rennezo.beat24.stubserver.Payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class NewPaymentTest {

    @Test
    public void aPaymentFilledInByHandIsCreatedOnTheServerAndSignedAWrongCodeRefused() {
        AppHost host = plusMenu("payment_new_fill");
        host.type("form_recipient", "ООО «Ромашка»");
        host.type("form_inn", "7701111111");
        host.type("form_kpp", "770101001");
        host.type("form_acc_number", "40702810300000001234");
        host.type("form_bik", "044525225");
        host.type("form_description", "Оплата по счёту №5");
        // The amount is typed with a comma as the decimal mark; the server is expected to store it
        // as 142313.21.
        host.type("form_amount", "142313,21");
        host.click("form_next");
        // The screen opened by form_next carries the created payment's id. If the extra is
        // missing, the default -1 matches no payment, payment returns null and the following get
        // throws.
        int id = host.top().getIntent().getIntExtra("paymentId", -1);
        assertEquals("ООО «Ромашка»", PaymentsListTest.payment(id).get("CorrFullname").getAsString());
        assertEquals(142313.21, PaymentsListTest.payment(id).get("Amount").getAsDouble(), 0.001);

        host.click("sign_button");
        // This code is not the one the server issued, so the screen must show the refusal toast
        // and the server must keep the payment NotSigned.
        host.type("editText", "99999");
        host.click("button");
        assertEquals("Некорректный код подтверждения из смс", ShadowToast.getTextOfLatestToast());
        assertEquals("NotSigned", PaymentsListTest.payment(id).get("SignStatus").getAsString());
        enterSms(host);
        assertEquals("Signed", PaymentsListTest.payment(id).get("SignStatus").getAsString());
    }

    @Test
    public void aPhotographedPaymentIsScannedIntoTheFormCreatedAndSigned() {
        AppHost host = plusMenu("payment_new_photo");
        // On the camera path the test takes the shot and accepts the preview, and the form opens
        // already filled from the scan; the asserts below check it field by field.
        host.click("payment_new_make_photo");
        host.click("camera_shoot");
        host.click("camera_preview_use");
        assertEquals(NewPaymentFormActivity.class, host.top().getClass());
        assertEquals("ООО «Получатель»", text(host, "form_recipient"));
        assertEquals("40702810000000000001", text(host, "form_acc_number"));
        host.click("form_next");
        int id = host.top().getIntent().getIntExtra("paymentId", -1);
        host.click("sign_button");
        enterSms(host);
        assertEquals("Signed", PaymentsListTest.payment(id).get("SignStatus").getAsString());
        // The scanned account number must reach the stored payment unchanged.
        assertEquals("40702810000000000001", PaymentsListTest.payment(id).get("CorrAccNumber").getAsString());
    }

    @Test
    public void theFormMarksEveryWrongFieldAndSendsNothing() {
        AppHost host = plusMenu("payment_new_fill");
        // Counts the current-tab payments before any submit. The count must be the same at the
        // end, which shows that no invalid form reached the server.
        int payments = PaymentsListTest.count(false);
        // On an empty form each required field gets its own popup, while ИНН and КПП show none
        // (null), so for this payment type they may stay empty.
        host.click("form_next");
        assertErrors(host, "form_recipient", "Укажите получателя", "form_acc_number", "Счет получателя: 20 цифр",
                "form_bik", "БИК: 9 цифр", "form_description", "Укажите назначение платежа", "form_amount", "Введите сумму",
                "form_inn", null, "form_kpp", null);

        // These values are wrong rather than missing: a 5-digit ИНН, a 2-digit КПП, a 20-character
        // account with a letter in it and a zero amount. Each is rejected by its own rule.
        host.type("form_inn", "12345");
        host.type("form_kpp", "77");
        host.type("form_acc_number", "4070281030000000123X");
        host.type("form_amount", "0");
        host.click("form_next");
        assertErrors(host, "form_inn", "ИНН: 10 или 12 цифр", "form_kpp", "КПП: 9 цифр",
                "form_acc_number", "Счет получателя: 20 цифр", "form_amount", "Введите сумму");

        // a tax payment also needs the payee's ИНН, КБК and ОКТМО
        ((Spinner) host.find("form_corr_type")).setSelection(3);
        // Clearing ИНН was accepted before, but now gives an error because the tax type makes it
        // required.
        host.type("form_inn", "");
        host.click("form_next");
        assertErrors(host, "form_inn", "ИНН: 10 или 12 цифр", "form_kbk", "КБК: 20 цифр", "form_oktmo", "ОКТМО: 8 или 11 цифр");
        assertEquals(NewPaymentFormActivity.class, host.top().getClass());
        assertEquals(payments, PaymentsListTest.count(false));
    }

    @Test
    public void whatWasTypedAndPickedStaysWhenTheFormIsRecreated() {
        AppHost host = plusMenu("payment_new_fill");
        host.type("form_recipient", "ООО «Ромашка»");
        host.type("form_description", "Оплата по счёту №5");
        host.type("form_amount", "100");
        ((Spinner) host.find("form_nds")).setSelection(3); // В том числе НДС 20%
        host.click("form_account");
        // The account picker is an AlertDialog, and its list row is clicked directly at position 2
        // with id 2.
        ListView accounts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        accounts.performItemClick(accounts.getChildAt(2), 2, 2); // the USD account
        // Recreating the activity must keep the typed texts, the chosen VAT rate and the chosen
        // account.
        host.recreate();
        assertEquals("ООО «Ромашка»", text(host, "form_recipient"));
        assertEquals("Оплата по счёту №5", text(host, "form_description"));
        // The included VAT is taken out of the amount: 100 × 20 / 120 = 16.666…, shown rounded as
        // 16.67 in the USD account's $.
        assertEquals("Итого  100 $\nВ том числе НДС 20% - 16.67 $", text(host, "form_total"));
        // The actual text is the failure message, so a mismatch shows what was there.
        assertTrue(text(host, "form_account"), text(host, "form_account").startsWith("Валютный счёт"));
    }

    @Test
    public void theTotalTakesOutTheVatIncludedAtItsOwnRate() {
        AppHost host = plusMenu("payment_new_fill");
        host.type("form_amount", "12000");
        ((Spinner) host.find("form_nds")).setSelection(3); // В том числе НДС 20%
        // The total is recomputed only after the spinner's selection is delivered, hence the
        // settle before reading it.
        host.settle();
        // 12000 × 20 / 120 = 2000.00, which is the VAT part of an amount that already includes it.
        assertEquals("Итого  12000 ₽\nВ том числе НДС 20% - 2000.00 ₽", text(host, "form_total"));
    }

    /** The plus menu of the payments list, and one of its entries. */
    static AppHost plusMenu(String entry) {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        // Drawer row 2 opens the payments list, whose floating button shows the plus menu.
        host.row("list_drawer", 2);
        host.click("payments_list_fab");
        host.click(entry);
        return host;
    }

    /** Enters the code the server printed last (its SMS) and sends it: the payment is accepted. */
    static void enterSms(AppHost host) {
        // Payments.lastSms reads the last code the server issued for demo, so it is right only
        // after sign_button has asked for one.
        host.type("editText", Payments.lastSms("demo"));
        host.click("button");
        assertEquals("Платеж подписан и отправлен в банк", text(host, "accepted_status"));
    }

    static String text(AppHost host, String id) {
        // Throws ClassCastException if the view with this id is not a TextView.
        return ((TextView) host.find(id)).getText().toString();
    }

    /** Each field's error, as its popup shows it (null: none). */
    private static void assertErrors(AppHost host, String... idsAndErrors) {
        // Arguments come in pairs of view id and expected error text. An odd count fails with an
        // index error on the last id.
        for (int i = 0; i < idsAndErrors.length; i += 2) {
            View field = host.find(idsAndErrors[i]);
            try {
                // getDeclaredField looks only at the runtime class itself, so the view's class
                // must declare popupWindow directly. A missing field becomes an AssertionError.
                Field popup = field.getClass().getDeclaredField("popupWindow");
                popup.setAccessible(true);
                PopupWindow shown = (PopupWindow) popup.get(field);
                // No popup counts as no error (null). The id is the assert message, so a failure
                // names the field.
                assertEquals(idsAndErrors[i], idsAndErrors[i + 1], shown == null ? null : ((TextView) shown.getContentView()).getText().toString());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }
}
