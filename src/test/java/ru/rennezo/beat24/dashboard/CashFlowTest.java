/*
 * Checks the dashboard's cash flow tab against the seed transactions StubServer serves. The month,
 * quarter and year pages must list the seed's RUR document numbers newest first, the month chart
 * must cover the period day by day and end at the balance, and the account dialog must narrow the
 * pages to one account, including after a recreate. A list row must open its details. seed
 * computes the expected numbers from the same client JSON, shown reads a page's list adapter, and
 * label builds the expected caption. All of them use day, which reads the clock, so the expected
 * values follow the current date.
 */
package ru.rennezo.beat24.dashboard;

import android.app.AlertDialog;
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
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ComboLineColumnChartView;
import ru.rennezo.beat24.dashboard.cashflow.CashFlowDetails;
import ru.rennezo.beat24.dashboard.cashflow.CashFlowService;
import ru.rennezo.beat24.dashboard.dashboardlistview.OrderingListViewAdapter;
import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class CashFlowTest {

    @Test
    public void theCashFlowTabShowsEachPeriodAndOneAccountAndATransactionsDetails() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        ((ViewPager) host.find("dashboard_pager")).setCurrentItem(1);
        ViewPager pages = (ViewPager) host.find("cash_flow_pager");
        // CashFlowService syncs the transactions into the provider, the pages show them as they come
        DashboardTest.until(host, () -> shown(pages, 2).equals(seed(null, Calendar.YEAR, -1)));
        assertEquals(seed(null, Calendar.MONTH, -1), shown(pages, 0));
        assertEquals(label(Calendar.MONTH, -1), text(host, "textViewPeriod"));
        // the month's chart has one column a day, from its first day up to today; the last
        // transaction (four days ago) and each day after it show today's balance once
        Calendar first = day(-1);
        // The month starts at yesterday less one month; on the 15th of April, for example, that is
        // the 14th of March.
        first.add(Calendar.MONTH, -1);
        List<Column> days = ((ComboLineColumnChartView) host.find("cashflow_chart")).getComboLineColumnChartData().getColumnChartData().getColumns();
        // Counts the days from first up to and including today as tomorrow's midnight less first,
        // over 86,400,000 ms, rounded so that a daylight-saving hour does not shift the count.
        // From the 14th of March to the 16th of April this gives 33 columns.
        assertEquals(Math.round((day(1).getTimeInMillis() - first.getTimeInMillis()) / 86400000.0), days.size());
        // Chart values are in thousands, so 1604300.5 reads as 1604.3005. Column size−5 is four
        // days ago, and the column before it must differ by more than 1, that is more than a
        // thousand.
        assertEquals(1604300.5f / 1000, days.get(days.size() - 5).getValues().get(0).getValue(), 0.001f);
        assertTrue(Math.abs(1604300.5f / 1000 - days.get(days.size() - 6).getValues().get(0).getValue()) > 1);
        host.click("cash_flow_filter_quarter");
        assertEquals(seed(null, Calendar.MONTH, -3), shown(pages, 1));
        assertEquals(label(Calendar.MONTH, -3), text(host, "textViewPeriod"));
        // a swipe to the year: its chart and its button follow
        pages.setCurrentItem(2);
        host.settle();
        assertEquals(seed(null, Calendar.YEAR, -1), shown(pages, 2));
        assertEquals(label(Calendar.YEAR, -1), text(host, "textViewPeriod"));
        // The year button takes the primary colour as the period chosen by the swipe.
        assertEquals(host.top().getResources().getColor(ru.rennezo.beat24.R.color.l_colorPrimary),
                ((TextView) host.find("cash_flow_filter_year")).getCurrentTextColor());

        host.click("cash_flow_filter_month");
        host.click("cash_flow_accounts");
        ListView accounts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Все счета", ((TextView) accounts.getChildAt(0).findViewById(host.id("textView"))).getText().toString());
        // Row 0 is «Все счета», so row 1 is the first single account, compared with the seed's
        // transactions whose AccountId is "1".
        accounts.performItemClick(accounts.getChildAt(1), 1, 1);
        DashboardTest.until(host, () -> shown(pages, 0).equals(seed("1", Calendar.MONTH, -1)));
        assertEquals("Расчётный счёт", text(host, "cash_flow_accounts"));
        assertEquals(seed("1", Calendar.MONTH, -1), shown(pages, 0));
        // the balance walked forward through the month ends at the account's balance now
        List<Column> columns = ((ComboLineColumnChartView) host.find("cashflow_chart")).getComboLineColumnChartData()
                .getColumnChartData().getColumns();
        // The last column, today, equals that account's balance of 1254300.5, in thousands.
        assertEquals(1254300.5f / 1000, columns.get(columns.size() - 1).getValues().get(0).getValue(), 0.001f);

        host.row("cash_flow_listview", 0);
        assertEquals(CashFlowDetails.class, host.top().getClass());
        assertEquals("Поступление средств", host.top().getActionBar().getTitle());
        assertEquals("ООО «Альфа-Трейд»", text(host, "textView3"));
        // The first row is the transaction from four days ago, with its date shown as dd.MM.yy.
        assertEquals(new SimpleDateFormat("dd.MM.yy").format(day(-4).getTime()), text(host, "textView7"));
    }

    @Test
    public void afterTheScreenIsRecreatedItsPagesFollowTheChosenAccount() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        ((ViewPager) host.find("dashboard_pager")).setCurrentItem(1);
        DashboardTest.until(host, () -> shown((ViewPager) host.find("cash_flow_pager"), 0).equals(seed(null, Calendar.MONTH, -1)));
        // as on a turn of the device
        host.top().recreate();
        host.settle();
        ((ViewPager) host.find("dashboard_pager")).setCurrentItem(1);
        host.settle();
        host.click("cash_flow_accounts");
        ListView accounts = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        accounts.performItemClick(accounts.getChildAt(1), 1, 1);
        ViewPager pages = (ViewPager) host.find("cash_flow_pager");
        DashboardTest.until(host, () -> shown(pages, 0).equals(seed("1", Calendar.MONTH, -1)));
        assertEquals(seed("1", Calendar.MONTH, -1), shown(pages, 0));
    }

    @Test
    public void monthsBetweenCountsAcrossYears() {
        // 5 January 2016 against 20 December 2015 counts as 1 month by calendar month. November
        // 2013 against December 2015 is 25 months with the later date second, hence −25.
        assertEquals(1, CashFlowService.monthsBetween(new GregorianCalendar(2016, 0, 5).getTime(), new GregorianCalendar(2015, 11, 20).getTime()));
        assertEquals(-25, CashFlowService.monthsBetween(new GregorianCalendar(2013, 10, 1).getTime(), new GregorianCalendar(2015, 11, 31).getTime()));
    }

    /** DocNumbers of the seed's RUR transactions (of one account, or all) from a day and the period before today, newest first. */
    private static List<String> seed(String account, int field, int amount) {
        Calendar from = day(-1);
        from.add(field, amount);
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : StubServer.client("demo").getAsJsonArray("Transactions")) {
            JsonObject t = e.getAsJsonObject();
            if (t.get("Currency").getAsString().equals("RUR") && (account == null || account.equals(t.get("AccountId").getAsString()))
                    && !day(-t.get("DaysAgo").getAsInt()).before(from)) {
                found.add(t);
            }
        }
        // Ascending DaysAgo puts the newest first, and since List.sort is stable, ties keep their
        // JSON order.
        found.sort((a, b) -> a.get("DaysAgo").getAsInt() - b.get("DaysAgo").getAsInt());
        List<String> numbers = new ArrayList<>();
        for (JsonObject t : found) {
            numbers.add(t.get("DocNumber").getAsString());
        }
        return numbers;
    }

    private static List<String> shown(ViewPager pages, int page) {
        OrderingListViewAdapter adapter = (OrderingListViewAdapter) ((ListView) ((android.support.v4.app.FragmentPagerAdapter) pages.getAdapter())
                .getItem(page).getView().findViewById(ru.rennezo.beat24.R.id.cash_flow_listview)).getAdapter();
        List<String> numbers = new ArrayList<>();
        // Stops at the first row whose view type is not 0, so only the leading run of type-0 rows
        // is read.
        for (int i = 0; i < adapter.getCount() && adapter.getItemViewType(i) == 0; i++) {
            numbers.add(adapter.getItem(i).docNumber);
        }
        return numbers;
    }

    /** The chart's caption: the months and years of a day and the period before today, and of tomorrow. */
    private static String label(int field, int amount) {
        Calendar from = day(-1);
        from.add(field, amount);
        // "LLL" gives the stand-alone month name in the default locale. A period starting on the
        // 14th of March reads as March and its year, a dash, then tomorrow's month and year.
        SimpleDateFormat f = new SimpleDateFormat("LLL yyyy", Locale.getDefault());
        return f.format(from.getTime()) + "-" + f.format(day(1).getTime());
    }

    /** Midnight today, moved by offset days. */
    public static Calendar day(int offset) {
        Calendar day = Calendar.getInstance();
        // Setting the time of day to zero and then the milliseconds gives midnight, and adding
        // DAY_OF_MONTH then rolls across month and year ends.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, offset);
        return day;
    }

    private static String text(AppHost host, String id) {
        return ((TextView) host.find(id)).getText().toString();
    }
}
