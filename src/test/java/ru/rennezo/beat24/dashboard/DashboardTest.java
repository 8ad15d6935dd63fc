/*
 * Covers the dashboard feed after a demo login in touch mode. The tests check the totals and first
 * page, paging on scroll, each row kind opening its screen, pull to refresh with an empty or
 * failing feed followed by a retry, and lifecycle replays around a load. Where a test swaps the
 * demo client's Feed in StubServer's JSON, it puts the Feed back in a finally block. until polls a
 * condition in half-second steps. pull and top use reflection to reach the refresh listener and
 * AppHost's activity stack.
 */
package ru.rennezo.beat24.dashboard;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;


import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import ru.rennezo.beat24.TaskActivity;
import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.payments.SignPaymentActivity;
import ru.rennezo.beat24.stubserver.StubServer;
import ru.rennezo.beat24.utils.Symbols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(AppRunner.class)
public class DashboardTest {

    @Test
    public void theHomeShowsTheTotalsAndTheFeedAndScrollingLoadsTheNextPageOnce() {
        AppHost host = new AppHost().touchMode().logIn("demo", "demo123", "1234");
        until(host, () -> feedSize(host) > 0);
        // available on the RUR accounts of seed-accounts.json: 1239300.5 + 350000
        assertTrue(host.texts().toString(), host.texts().contains(Symbols.withoutKopeiki(1589300f) + Symbols.getCurrency("RUR")));
        assertTrue(host.texts().contains("ООО «Офис-Сервис»"));
        assertEquals(10, feedSize(host));

        ListView list = (ListView) host.find("listViewDashboard");
        // Selecting the last position, the footer, brings on the next page, and until waits for
        // the feed to pass 10.
        list.setSelection(list.getAdapter().getCount() - 1);
        until(host, () -> feedSize(host) > 10);
        // 15 items; the resolved theme at the end of page 1 comes again at the start of page 2
        assertEquals(14, feedSize(host));
        // the footer's loader goes once the page is in
        View footer = ((HeaderViewListAdapter) list.getAdapter()).getView(list.getAdapter().getCount() - 1, null, list);
        assertEquals(View.GONE, footer.findViewById(ru.rennezo.beat24.R.id.imageView).getVisibility());
    }

    @Test
    public void eachKindOfRowOpensItsScreen() {
        AppHost host = new AppHost().touchMode().logIn("demo", "demo123", "1234");
        until(host, () -> feedSize(host) > 0);
        // Rows 0 to 3 open a payment, a chat theme and two tasks, each with the row's id or task
        // type in the intent.
        host.row("listViewDashboard", 0);
        assertEquals(SignPaymentActivity.class, host.top().getClass());
        assertEquals(101, host.top().getIntent().getIntExtra("paymentId", 0));
        host.back();
        host.row("listViewDashboard", 1);
        assertEquals(ChatActivity.class, host.top().getClass());
        assertEquals(1, host.top().getIntent().getIntExtra("Id", 0));
        host.back();
        host.row("listViewDashboard", 2);
        assertEquals(TaskActivity.class, host.top().getClass());
        assertTrue(host.top().getIntent().getBooleanExtra("taskType", false));
        assertTrue(host.texts().contains("Пришлите, пожалуйста, копию нового устава: мы обновим анкету клиента."));
        host.back();
        host.row("listViewDashboard", 3);
        // The extra is read with a default of true, so a missing extra fails as well as a true
        // one.
        assertFalse(host.top().getIntent().getBooleanExtra("taskType", true));
        assertEquals("Плановые работы", host.top().getActionBar().getTitle());
    }

    @Test
    public void pullToRefreshShowsAnEmptyFeedAndAFailureAndRetryBringsTheFeedBack() throws Exception {
        AppHost host = new AppHost().touchMode().logIn("demo", "demo123", "1234");
        until(host, () -> feedSize(host) > 0);
        JsonObject client = StubServer.client("demo");
        JsonElement feed = client.get("Feed");
        try {
            // An empty array is a feed with no items, which shows the empty-feed text.
            client.add("Feed", new JsonArray());
            pull(host);
            until(host, () -> host.texts().contains("У вас пока нет дел"));
            assertTrue(host.texts().toString(), host.texts().contains("У вас пока нет дел"));

            // an item the server cannot serve: it answers 500 and ErrorFragment takes the feed's place
            client.add("Feed", JsonParser.parseString("[{}]"));
            pull(host);
            until(host, () -> host.texts().toString().contains("Не удалось загрузить данные."));
            assertTrue(host.texts().toString(), host.texts().toString().contains("Не удалось загрузить данные."));
        } finally {
            // Restoring the feed here lets the retry bring back the full first page of 10.
            client.add("Feed", feed);
        }
        host.click("error_repeat");
        until(host, () -> feedSize(host) > 0);
        assertEquals(10, feedSize(host));
    }

    @Test
    public void aSecondResumeWhileTheFeedLoadsKeepsTheFeed() throws Exception {
        AppHost host = new AppHost().touchMode().logIn("demo", "demo123", "1234");
        until(host, () -> feedSize(host) > 0);
        // a dialog over the app pauses and resumes it twice: the second resume comes while the first one's page loads
        ActivityController<?> screen = top(host);
        // Two pause and resume pairs run back to back, and the feed must still hold 10 items with
        // no error text.
        screen.pause().resume();
        screen.pause().resume();
        host.settle();
        assertFalse(host.texts().toString(), host.texts().toString().contains("Не удалось загрузить данные."));
        assertEquals(10, feedSize(host));
    }

    @Test
    public void aFeedThatFailsAfterAReturnFromTheHomeScreenShowsTheError() throws Exception {
        AppHost host = new AppHost().touchMode().logIn("demo", "demo123", "1234");
        until(host, () -> feedSize(host) > 0);
        // the user leaves for the home screen: as on a phone, the screen saves its state as it stops
        ActivityController<?> screen = top(host);
        // The screen pauses, saves its state and stops, and the broken feed goes in before restart
        // so that the reload on resume is the one that fails.
        screen.pause().saveInstanceState(new Bundle()).stop();
        JsonObject client = StubServer.client("demo");
        JsonElement feed = client.get("Feed");
        try {
            client.add("Feed", JsonParser.parseString("[{}]"));
            screen.restart().resume();
            host.settle();
            until(host, () -> host.texts().toString().contains("Не удалось загрузить данные."));
            assertTrue(host.texts().toString(), host.texts().toString().contains("Не удалось загрузить данные."));
        } finally {
            client.add("Feed", feed);
        }
    }

    private static int feedSize(AppHost host) {
        // Counts only the wrapped adapter, so header and footer rows are left out.
        return ((HeaderViewListAdapter) ((ListView) host.find("listViewDashboard")).getAdapter()).getWrappedAdapter().getCount();
    }

    /** The user pulls the totals panel down: the refresh layout calls its listener. */
    private static void pull(AppHost host) throws Exception {
        // The listener is read from the private field mListener, and calling onRefresh runs the
        // same listener a pull would.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(host.find("refresh"))).onRefresh();
        host.settle();
    }

    /** The top screen's controller, to pause, stop and resume it as the phone does. */
    private static ActivityController<?> top(AppHost host) throws Exception {
        Field stack = AppHost.class.getDeclaredField("stack");
        stack.setAccessible(true);
        // The last controller in the stack is the top screen.
        List<ActivityController<?>> screens = (List<ActivityController<?>>) stack.get(host);
        return screens.get(screens.size() - 1);
    }

    /** Lets time pass until the condition holds: the server's answers take a while on a busy machine. */
    static void until(AppHost host, BooleanSupplier condition) {
        // Runs at most 60 rounds of half a second, 30 seconds in all, and returns quietly when
        // time runs out, so callers assert the condition again afterwards.
        for (int i = 0; i < 60 && !condition.getAsBoolean(); i++) {
            host.waitFor(0.5);
        }
    }
}
