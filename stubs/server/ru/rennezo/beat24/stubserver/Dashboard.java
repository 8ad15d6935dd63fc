package ru.rennezo.beat24.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The stub server's calls for the dashboard: income info, activities feed, dashboard accounts, all transactions.
 * The feed is the client's "Feed" (seed-dashboard.json); accounts and transactions are the client's "Accounts" and
 * "Transactions" (seed-accounts.json). Dates are relative: a feed item is "HoursAgo" before the server started, a
 * transaction "DaysAgo" days before today's midnight, so they stay the same while the server runs.
 */
final class Dashboard {

    /** Feed items per GetActivities page. */
    static final int PAGE_SIZE = 10;

    private static final long HOUR_MS = 60L * 60 * 1000;
    /** .NET ticks (100 ns since 0001-01-01) at the Unix epoch. */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;

    /** The moment the feed's HoursAgo count back from. */
    private static long anchor;

    private Dashboard() {
    }

    static void register() {
        anchor = System.currentTimeMillis();

        StubServer.api("Account/GetIncomeInfo", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                // This month's RUR incomes and outcomes, and what the RUR accounts have available.
                Calendar month = midnight(0);
                month.set(Calendar.DAY_OF_MONTH, 1);
                double income = 0, outcome = 0, available = 0;
                for (JsonElement element : StubServer.array(call.client, "Transactions")) {
                    JsonObject t = element.getAsJsonObject();
                    if ("RUR".equals(t.get("Currency").getAsString()) && docDate(t) * 1000L >= month.getTimeInMillis()) {
                        double amount = t.get("Amount").getAsDouble();
                        if (amount > 0) {
                            income += amount;
                        } else {
                            outcome -= amount;
                        }
                    }
                }
                for (JsonElement element : StubServer.array(call.client, "Accounts")) {
                    JsonObject account = element.getAsJsonObject();
                    if ("RUR".equals(account.get("Currency").getAsString())) {
                        available += account.has("Available") ? account.get("Available").getAsDouble() : account.get("Balance").getAsDouble();
                    }
                }
                JsonObject result = new JsonObject();
                result.addProperty("Income", round(income));
                result.addProperty("Outcome", round(outcome));
                result.addProperty("Available", round(available));
                return StubServer.ok(result);
            }
        });

        StubServer.api("Activities/GetActivities", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                List<JsonObject> feed = feed(call.client);
                // The page starts after the furthest of the two cursors the client sends: the last payment it
                // saw (lastPaymentId) and the last dated item it saw (PageTicks).
                String lastPaymentId = call.param("lastPaymentId");
                String pageTicks = call.param("PageTicks");
                int start = 0;
                for (int i = 0; i < feed.size(); i++) {
                    JsonObject entry = feed.get(i);
                    JsonObject item = entry.getAsJsonObject("Item");
                    boolean payment = "Payment".equals(entry.get("Type").getAsString());
                    if ((payment && lastPaymentId != null && lastPaymentId.equals(item.get("Id").getAsString()))
                            || (!payment && pageTicks != null && pageTicks.equals(item.get("Ticks").getAsString()))) {
                        start = Math.max(start, i + 1);
                    }
                }
                JsonArray items = new JsonArray();
                for (int i = start; i < Math.min(feed.size(), start + PAGE_SIZE); i++) {
                    items.add(feed.get(i));
                }
                JsonObject result = new JsonObject();
                result.add("Items", items);
                result.addProperty("HasMore", start + PAGE_SIZE < feed.size());
                return StubServer.ok(result);
            }
        });

        StubServer.api("account/GetDashboardAccounts", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                JsonArray accounts = Accounts.brief(call.client);
                JsonObject result = new JsonObject();
                result.add("Accounts", accounts);
                return StubServer.ok(result);
            }
        });

        StubServer.api("account/GetAllTransactions", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) throws ParseException {
                // From and To are days (yyyy.M.d), both included.
                SimpleDateFormat format = new SimpleDateFormat("yyyy.M.d");
                long from = format.parse(call.param("From")).getTime() / 1000L;
                Calendar to = Calendar.getInstance();
                to.setTime(format.parse(call.param("To")));
                to.add(Calendar.DAY_OF_MONTH, 1);
                JsonArray list = new JsonArray();
                for (JsonElement element : StubServer.array(call.client, "Transactions")) {
                    JsonObject t = element.getAsJsonObject();
                    long date = docDate(t);
                    if (date >= from && date < to.getTimeInMillis() / 1000L) {
                        JsonObject item = new JsonObject();
                        for (String key : new String[]{"Amount", "CounterpartAccountNumber", "CounterpartName", "Details", "Currency", "AccountId", "DocNumber"}) {
                            item.add(key, t.get(key));
                        }
                        // DocDate in seconds, as the app stores and compares it.
                        item.addProperty("DocDate", date);
                        list.add(item);
                    }
                }
                return StubServer.ok(list);
            }
        });
    }

    /**
     * The client's feed, newest first: each {"Type", "Item"} with the item's DateCreated (seconds) and Ticks computed
     * from HoursAgo; a Theme takes its current title, text, counts and resolution from the client's chat theme of the
     * same Id; a Payment is listed while the client's payment of the same Id waits to be signed.
     */
    static List<JsonObject> feed(JsonObject client) {
        final List<JsonObject> feed = new ArrayList<JsonObject>();
        final List<Long> times = new ArrayList<Long>();
        for (JsonElement element : StubServer.array(client, "Feed")) {
            JsonObject source = element.getAsJsonObject();
            JsonObject item = source.getAsJsonObject("Item").deepCopy();
            String type = source.get("Type").getAsString();
            long time = anchor - (long) (source.get("HoursAgo").getAsDouble() * HOUR_MS);
            if ("Payment".equals(type)) {
                // a payment leaves the affairs once it is signed or rejected (Payments/SignPayment, RejectPayment)
                JsonObject payment = byId(StubServer.array(client, "Payments"), item.get("Id").getAsInt());
                if (payment != null && (!"NotSigned".equals(payment.get("SignStatus").getAsString())
                        || "delete".equals(payment.get("Status").getAsString()))) {
                    continue;
                }
            }
            if ("Theme".equals(type)) {
                JsonObject theme = byId(StubServer.array(client, "Themes"), item.get("Id").getAsInt());
                if (theme != null) {
                    for (Map.Entry<String, JsonElement> entry : theme.entrySet()) {
                        if (item.has(entry.getKey())) {
                            item.add(entry.getKey(), entry.getValue());
                        }
                    }
                }
                item.addProperty("DateUpdated", time / 1000L);
            } else {
                item.addProperty("DateCreated", time / 1000L);
            }
            item.addProperty("Ticks", String.valueOf(time * 10000L + TICKS_AT_EPOCH));
            JsonObject entry = new JsonObject();
            entry.addProperty("Type", type);
            entry.add("Item", item);
            feed.add(entry);
            times.add(time);
        }
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < feed.size(); i++) {
            order.add(i);
        }
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return Long.compare(times.get(b), times.get(a));
            }
        });
        List<JsonObject> sorted = new ArrayList<JsonObject>();
        for (int i : order) {
            sorted.add(feed.get(i));
        }
        return sorted;
    }

    /** A transaction's DocDate in seconds: its day, DaysAgo days before today. */
    static long docDate(JsonObject transaction) {
        return midnight(transaction.get("DaysAgo").getAsInt()).getTimeInMillis() / 1000L;
    }

    private static Calendar midnight(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return day;
    }

    private static JsonObject byId(JsonArray array, int id) {
        for (JsonElement element : array) {
            if (element.isJsonObject() && element.getAsJsonObject().has("Id") && element.getAsJsonObject().get("Id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static double round(double value) {
        return Math.round(value * 100) / 100.0;
    }
}
