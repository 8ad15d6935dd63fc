/*
 * Robolectric tests of an account's cash-flow screen, whose pager has three pages: the week, the
 * month and a picked period. assertPage rebuilds the expected list and totals from the stub
 * server's seed for the user "demo", turning each DaysAgo into a calendar day with
 * CashFlowTest.day. It then compares them with the shown adapter and text views. Each test logs in
 * and navigates through cashflow first.
 */
package ru.rennezo.beat24.accounts;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.dashboard.cashflow.CashFlowDetails;
import ru.rennezo.beat24.dashboard.dashboardlistview.OrderingListViewAdapter;
import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static ru.rennezo.beat24.dashboard.CashFlowTest.day;

@RunWith(AppRunner.class)
public class AccountsCashflowTest {

    @Test
    public void theWeekAndMonthShowTheirTransactionsAndTheTotalsOfThePageShownAndATapShowsATransaction() {
        AppHost host = cashflow(new AppHost(), 0);
        // The month page starts one month before yesterday.
        Calendar monthAgo = day(-1);
        monthAgo.add(Calendar.MONTH, -1);
        assertPage(host, 0, day(-8), day(0), true);
        pages(host).setCurrentItem(1);
        host.settle();
        assertPage(host, 1, monthAgo, day(0), true);
        // the period reloads after the user has gone back to the week: the week's totals stay
        pages(host).setCurrentItem(2);
        host.settle();
        host.find("search").performClick();
        pages(host).setCurrentItem(0);
        host.settle();
        assertPage(host, 0, day(-8), day(0), true);

        ListView list = list(host, 0);
        // The first row is the newest week transaction, and tapping it opens its details.
        list.performItemClick(list.getChildAt(0), 0, 0);
        host.settle();
        assertEquals(CashFlowDetails.class, host.top().getClass());
        assertEquals("Поступление средств", host.top().getActionBar().getTitle());
        AccountsTest.assertShown(host, "16334.81 ₽", "ООО «Альфа-Трейд»", "Оплата по счёту №101. НДС не облагается",
                new SimpleDateFormat("dd.MM.yy", Locale.US).format(day(-4).getTime()));
    }

    @Test
    public void aPickedPeriodKeepsBothEndsFromAsFarAs1990() {
        AppHost host = cashflow(new AppHost(), 0);
        pages(host).setCurrentItem(2);
        host.settle();
        host.click("pickerFrom");
        // GregorianCalendar months are 0-based, so this is 1 January 1990.
        assertEquals(new GregorianCalendar(1990, 0, 1).getTimeInMillis(),
                ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getMinDate());
        pick(host, day(-30));
        host.click("pickerTo");
        pick(host, day(-10));
        host.click("search");
        // Waits 1 s for the searched period to load.
        host.waitFor(1);
        assertPage(host, 2, day(-30), day(-10), true);
    }

    @Test
    public void aForeignAccountStartsFromItsOwnBalanceAndANegativeOpeningKeepsItsSign() {
        AppHost host = new AppHost();
        // The seed account with Id "3" is edited in place, and the finally block restores its
        // Balance so other tests see the seed unchanged.
        JsonObject usd = account("3");
        JsonElement balance = usd.get("Balance");
        usd.addProperty("Balance", 100.0);
        try {
            cashflow(host, 2);
            assertPage(host, 0, day(-8), day(0), true);
            // With Balance set to 100.0, the opening balance works out negative, and it must be
            // shown with its minus sign.
            assertEquals("-199.41 $", text(host, "textView1"));
        } finally {
            usd.add("Balance", balance);
        }
    }

    /** Logs in and opens the cash flow of the account at this position of the accounts list. */
    private static AppHost cashflow(AppHost host, int position) {
        host.logIn("demo", "demo123", "1234");
        host.row("list_drawer", 1);
        host.row("feed_list", position);
        host.click("account_cashflow");
        host.waitFor(2);
        return host;
    }

    /**
     * Calendar.MONTH and DatePickerDialog.updateDate both use 0-based months, so no conversion is
     * needed.
     */
    private static void pick(AppHost host, Calendar day) {
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH),
                day.get(Calendar.DAY_OF_MONTH));
        // Confirms the date with the dialog's positive button.
        host.dialog(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The page lists the seed's transactions of the shown account from one day to another, newest first, and the
     * totals show their income and outcome (and the balances before and after them, when asked).
     */
    private static void assertPage(AppHost host, int page, Calendar from, Calendar to, boolean balances) {
        // The account shown is read from the cash-flow fragment's "acc_id" argument.
        String accountId = String.valueOf(screen(host).getArguments().getInt("acc_id"));
        JsonObject account = account(accountId);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : StubServer.client("demo").getAsJsonArray("Transactions")) {
            JsonObject t = e.getAsJsonObject();
            Calendar day = day(-t.get("DaysAgo").getAsInt());
            // The range is inclusive at both ends: a day equal to from or to is kept.
            if (t.get("AccountId").getAsString().equals(accountId) && !day.before(from) && !day.after(to)) {
                found.add(t);
            }
        }
        // Ascending DaysAgo puts the newest transaction first.
        found.sort((a, b) -> a.get("DaysAgo").getAsInt() - b.get("DaysAgo").getAsInt());
        List<String> expected = new ArrayList<>();
        double income = 0, outcome = 0, later = 0;
        for (JsonElement e : StubServer.client("demo").getAsJsonArray("Transactions")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("AccountId").getAsString().equals(accountId) && day(-t.get("DaysAgo").getAsInt()).after(to)) {
                // later sums the amounts after the end of the period. Subtracting it from the
                // current balance gives the balance at the period's end.
                later += t.get("Amount").getAsDouble();
            }
        }
        for (JsonObject t : found) {
            expected.add(t.get("DocNumber").getAsString());
            income += Math.max(0, t.get("Amount").getAsDouble());
            // Positive amounts add to income, and negative ones add their size to outcome. For
            // amounts +100, -30 and -20, income is 100 and outcome is 50.
            outcome -= Math.min(0, t.get("Amount").getAsDouble());
        }
        OrderingListViewAdapter adapter = (OrderingListViewAdapter) list(host, page).getAdapter();
        List<String> shown = new ArrayList<>();
        // Counting stops at the first row whose view type is not 0, so only the leading
        // transaction rows are compared.
        for (int i = 0; i < adapter.getCount() && adapter.getItemViewType(i) == 0; i++) {
            shown.add(adapter.getItem(i).docNumber);
        }
        assertEquals(expected, shown);
        // RUR maps to ₽, and any other currency maps to $.
        String symbol = account.get("Currency").getAsString().equals("RUR") ? " ₽" : " $";
        // textView2 shows "+ income" and textView3 shows "- outcome".
        assertEquals(Arrays.asList("+ " + money(income) + symbol, "- " + money(outcome) + symbol),
                Arrays.asList(text(host, "textView2"), text(host, "textView3")));
        if (balances) {
            double now = account.get("Balance").getAsDouble() - later;
            // The opening balance is now - income + outcome. With now 1000, income 100 and outcome
            // 50, textView1 shows 950.00 and textView4 shows 1000.00.
            assertEquals(Arrays.asList(money(now - income + outcome) + symbol, money(now) + symbol),
                    Arrays.asList(text(host, "textView1"), text(host, "textView4")));
        }
    }

    private static JsonObject account(String id) {
        for (JsonElement e : StubServer.client("demo").getAsJsonArray("Accounts")) {
            if (e.getAsJsonObject().get("Id").getAsString().equals(id)) {
                return e.getAsJsonObject();
            }
        }
        // Returns null when no seed account has this Id.
        return null;
    }

    private static ViewPager pages(AppHost host) {
        return (ViewPager) host.find("accounts_cashflow_list_pager");
    }

    private static ListView list(AppHost host, int page) {
        return (ListView) ((FragmentPagerAdapter) pages(host).getAdapter()).getItem(page).getView()
                .findViewById(R.id.cash_flow_listview);
    }

    private static String money(double value) {
        // Locale.US keeps the dot as the decimal separator.
        return String.format(Locale.US, "%.2f", value);
    }

    /** The cash flow in the accounts' container (the dashboard below holds views with the same ids). */
    private static Fragment screen(AppHost host) {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.accounts_container);
    }

    private static String text(AppHost host, String id) {
        // host.id turns the view name into its resource id, which is then looked up within the
        // cash-flow fragment only.
        return ((TextView) screen(host).getView().findViewById(host.id(id))).getText().toString();
    }
}
