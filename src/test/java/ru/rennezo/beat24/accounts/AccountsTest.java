/*
 * Robolectric tests of the accounts screens opened from the drawer: the list of seed accounts, an
 * account's details, and the rouble and foreign requisites. Sending requisites must hand a mail
 * chooser to the system, and send unwraps that chooser to check it.
 */
package ru.rennezo.beat24.accounts;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class AccountsTest {

    @Test
    public void theDrawersAccountsShowTheSeedsAccountsWithTheirBalancesAndBackReturnsHome() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        // Row 1 of the drawer opens the accounts list.
        host.row("list_drawer", 1);
        assertShown(host, "Расчётный счёт", "40702810900000012345", "Российские рубли", "1254300.5 ₽",
                "Накопительный счёт", "350000.0 ₽", "Валютный счёт", "Доллары США", "12500.75 $");
        assertEquals("Счета", ((AppCompatActivity) host.top()).getSupportActionBar().getTitle());
        host.back();
        // Back hides the accounts container and brings the title back to Главная.
        assertEquals(View.GONE, host.find("accounts_container").getVisibility());
        assertEquals("Главная", ((AppCompatActivity) host.top()).getSupportActionBar().getTitle());
    }

    @Test
    public void anAccountShowsItsDetails() {
        AppHost host = account(0);
        // The details show 1239300.5 and 15000.00, which together make the 1254300.5 shown in the
        // list.
        assertShown(host, "40702810900000012345", "RUR (Российские рубли)", "1239300.5 ₽", "15000.00 ₽");
    }

    @Test
    public void roubleRequisitesComeFromTheServerAndSendHandsThemToAMailChooser() {
        AppHost host = account(0);
        host.click("account_requisite");
        assertShown(host, "40702810900000012345", "RUR (Российские рубли)", "ООО «Демо»", "7701234567",
                "АО «Банк Пример»", "044525999");
        String text = send(host);
        // The mail text is the failure message, so a mismatch shows what was actually sent.
        assertTrue(text, text.contains("Номер счета 40702810900000012345\n") && text.contains("БИК 044525999\n"));
    }

    @Test
    public void foreignRequisitesShowTheSwiftDetailsAndSendThem() {
        AppHost host = account(2);
        host.click("account_requisite");
        assertShown(host, "40702840500000067890", "RZBAATWWXXX", "BNRCRU22");
        String text = send(host);
        assertTrue(text, text.contains("Account 40702840500000067890\n") && text.contains("SWIFT BNRCRU22\n"));
    }

    /** Logs in and opens the account at this position of the accounts list. */
    private static AppHost account(int position) {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        host.row("list_drawer", 1);
        host.row("feed_list", position);
        return host;
    }

    /** Taps Send; returns the text of the mail the chooser offers. */
    private static String send(AppHost host) {
        host.click("account_send");
        // The chooser is the most recent intent the app handed out.
        Intent chooser = host.handedOut().get(host.handedOut().size() - 1);
        // The mail intent is carried inside the chooser as EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Реквизиты", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        return mail.getStringExtra(Intent.EXTRA_TEXT);
    }

    static void assertShown(AppHost host, String... texts) {
        // The order of the texts does not matter. On failure, every text on screen is printed.
        assertTrue(host.texts().toString(), host.texts().containsAll(Arrays.asList(texts)));
    }
}
