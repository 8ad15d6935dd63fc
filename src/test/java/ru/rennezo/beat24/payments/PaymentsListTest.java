/*
 * Checks the payments list's two tabs against what the stub server stores for demo. It also
 * provides helpers that the other payment tests share: tab reaches a tab's RecyclerView through
 * the pager adapter, stored parses the server's payments, count splits them by status the way the
 * tabs do, and payment looks one up by Id.
 */
package ru.rennezo.beat24.payments;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.SearchView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.payments.list.PaymentsPagerAdapter;
import ru.rennezo.beat24.stubserver.Payments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class PaymentsListTest {

    @Test
    public void bothTabsShowTheServersPaymentsPageOnScrollAndFindByName() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        host.row("list_drawer", 2);
        RecyclerView current = tab(host, 0), history = tab(host, 1);
        // At the start only a first page is loaded: at most 10 rows in the current tab and a full
        // 10 in history.
        assertTrue(current.getAdapter().getItemCount() <= 10);
        assertEquals(10, history.getAdapter().getItemCount());

        for (RecyclerView list : new RecyclerView[]{current, history}) {
            // Scrolling to the last row asks for the next page, and settle lets it load before the
            // next list is scrolled.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            host.settle();
        }
        // The asserts expect these scrolls to bring each tab up to the server's full count.
        assertEquals(count(false), current.getAdapter().getItemCount());
        assertEquals(count(true), history.getAdapter().getItemCount());

        ((SearchView) host.find("payments_list_search")).setQuery("УФК", false);
        host.waitFor(0.5);
        assertTrue(host.texts().contains("142313.21 ₽")); // payment 104 with its kopecks (other tests add newer payments)
        ((SearchView) host.find("payments_list_search")).setQuery("Сидоров", false);
        host.waitFor(0.5);
        // Each tab holds two matches for the name.
        assertEquals(2, current.getAdapter().getItemCount());
        assertEquals(2, history.getAdapter().getItemCount());
        assertTrue(host.texts().contains("ИП Сидоров А. В."));
        assertFalse(host.texts().contains("ООО «Офис-Сервис»"));
        // shortened to two letters, the search is over and the whole list is back
        ((SearchView) host.find("payments_list_search")).setQuery("Си", false);
        host.waitFor(0.5);
        assertEquals(10, history.getAdapter().getItemCount());
    }

    @Test
    public void aRecreatedListFindsByName() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        host.row("list_drawer", 2);
        host.top().recreate(); // the phone turned
        host.settle();
        ((SearchView) host.find("payments_list_search")).setQuery("Сидоров", false);
        host.waitFor(0.5);
        assertEquals(2, tab(host, 1).getAdapter().getItemCount());
    }

    static RecyclerView tab(AppHost host, int position) {
        // getItem gives the tab's fragment. Its view must already exist; otherwise getView returns
        // null and findViewById throws.
        PaymentsPagerAdapter tabs = (PaymentsPagerAdapter) ((ViewPager) host.find("payments_list_pager")).getAdapter();
        return (RecyclerView) tabs.getItem(position).getView().findViewById(R.id.payments_list);
    }

    /** The payments the server keeps in the history tab (true) or the current one (drafts aside). */
    static int count(boolean history) {
        int n = 0;
        for (JsonElement p : stored()) {
            String status = p.getAsJsonObject().get("Status").getAsString();
            // A payment in delete or draft counts for neither tab. A payment in end, cancel or
            // decline counts for history, and any other status counts for current. For example,
            // cancel adds 1 to count(true), while send adds 1 to count(false).
            n += !status.equals("delete") && !status.equals("draft")
                    && Arrays.asList("end", "cancel", "decline").contains(status) == history ? 1 : 0;
        }
        return n;
    }

    /** The server's payment with this Id. */
    static JsonObject payment(int id) {
        for (JsonElement p : stored()) {
            if (p.getAsJsonObject().get("Id").getAsInt() == id) {
                return p.getAsJsonObject();
            }
        }
        // Returns null when no stored payment has this Id.
        return null;
    }

    /** The server's payments, the newest made last. */
    static JsonArray stored() {
        // The payments are parsed afresh on each call, so the result reflects the server's present
        // state, including payments other tests added.
        return JsonParser.parseString(Payments.payments("demo")).getAsJsonArray();
    }
}
