package ru.rennezo.beat24.payments;

import android.widget.ListView;
import android.widget.SearchView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;

import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;

import static org.junit.Assert.assertEquals;

@RunWith(AppRunner.class)
public class RepeatPaymentTest {

    @Test
    public void aPastPaymentFoundBySearchIsRepeatedWithANewAmountAndSigned() {
        AppHost host = NewPaymentTest.plusMenu("payment_repeat");
        ListView list = (ListView) host.find("listViewDashboard");
        SearchView search = (SearchView) host.find("searchView");
        list.setSelection(list.getCount() - 1); // the next page (it may already have loaded while the list settled)
        host.settle();
        assertEquals(PaymentsListTest.count(true), rows(list));
        // cleared before its search ran, the query leaves the whole list
        search.setQuery("Сидоров", false);
        search.setQuery("", false);
        host.waitFor(0.6);
        assertEquals(PaymentsListTest.count(true), rows(list));
        search.setQuery("Сидоров", false);
        host.waitFor(0.6);
        assertEquals(2, rows(list));
        // cleared, the list goes on paging after its own last row, not after the last one found
        search.setQuery("", false);
        list.setSelection(list.getCount() - 1);
        host.settle();
        assertEquals(PaymentsListTest.count(true), rows(list));

        search.setQuery("буклет", false);
        host.waitFor(0.6);
        host.top().recreate(); // the phone turned: the search stays
        host.waitFor(0.6);
        host.click("MainLayout");
        assertEquals("7500.00", NewPaymentTest.text(host, "sign_repeat_amount"));
        host.type("sign_repeat_amount", "8000");
        host.click("sign_button");
        NewPaymentTest.enterSms(host);
        JsonArray stored = PaymentsListTest.stored();
        JsonObject repeated = stored.get(stored.size() - 1).getAsJsonObject();
        assertEquals("ИП Кузнецова Е. П.", repeated.get("CorrFullname").getAsString());
        assertEquals(8000.0, repeated.get("Amount").getAsDouble(), 0);
        assertEquals("Signed", repeated.get("SignStatus").getAsString());
    }

    private static int rows(ListView list) {
        return list.getCount() - list.getFooterViewsCount();
    }
}
