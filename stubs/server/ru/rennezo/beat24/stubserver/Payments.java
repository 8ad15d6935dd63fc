/*
 * Serves the payment calls from the client's seed JSON through the handlers that register binds.
 * register has to run first, because it sets the anchor that every seeded date counts back from.
 * Lists and search merge each stored payment with its payee's fields through full, sort the copies
 * newest first and turn them into rows, and details add the account and bank fields. A new payment
 * gets the highest stored Id (at least 1000) plus one. Signing or withdrawing takes two calls: one
 * that makes an SMS code and one that uses it up.
 */
package ru.rennezo.beat24.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * The stub server's calls for the payments: lists, details, create, scan, sign, withdraw.
 * The client's "Payments" (seed-payments.json) name a payee of the client's "Payees" by PayeeId (payments made
 * here carry the payee's fields themselves) and an account of the client's "Accounts" by AccId; a payment is
 * "HoursAgo" or "DaysAgo" before the server started, a new one is dated when it is made. "PaymentBanks" names the
 * banks by БИК, "PaymentLists" holds the form's lists, "PaymentScan" what a scanned picture reads as.
 * SMS codes: a SignPayment or WithdrawPayment without a code makes one, prints it (the SMS stand-in) and keeps it
 * in the client's "SmsCodes" by payment Id until it is used.
 */
public final class Payments {

    /** Payments per list page. */
    static final int PAGE_SIZE = 10;

    private static final long HOUR_MS = 60L * 60 * 1000;
    /** .NET ticks (100 ns since 0001-01-01) at the Unix epoch. */
    private static final long TICKS_AT_EPOCH = 621355968000000000L;
    /** Statuses of the history tab; "delete" (rejected) is in no list. */
    private static final List<String> DONE = Arrays.asList("end", "cancel", "decline");
    /** The keys a payment takes from its payee. */
    private static final String[] PAYEE_KEYS = {"CorrType", "CorrFullname", "CorrInn", "CorrKpp", "CorrAccNumber",
            "CorrBankBik", "Kbk", "Okato", "Ground", "TaxType", "Tax1", "Tax2", "Tax3", "TaxDocNum", "TaxDocDate", "Stat"};

    private static final Random RANDOM = new Random();

    /** The moment HoursAgo and DaysAgo count back from. */
    private static long anchor;

    private Payments() {
    }

    static void register() {
        anchor = System.currentTimeMillis();

        StubServer.api("Payments/GetNewPaymentOrders", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                return page(call, false);
            }
        });
        StubServer.api("Payments/GetPaymentOrders", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                return page(call, true);
            }
        });
        StubServer.api("Search/SearchPayments", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                // Both tabs search alike: the payee's name or the purpose holds the text, any case.
                String name = call.param("Name") == null ? "" : call.param("Name").trim().toLowerCase(Locale.ROOT);
                JsonArray items = new JsonArray();
                for (JsonObject payment : sorted(call.client)) {
                    if (!"delete".equals(payment.get("Status").getAsString())
                            && (payment.get("CorrFullname").getAsString().toLowerCase(Locale.ROOT).contains(name)
                            || payment.get("Description").getAsString().toLowerCase(Locale.ROOT).contains(name))) {
                        items.add(item(payment));
                    }
                }
                JsonObject result = new JsonObject();
                result.add("Items", items);
                result.addProperty("HasMore", false);
                return StubServer.ok(result);
            }
        });
        StubServer.api("Payments/GetPaymentDetail", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                JsonObject payment = find(call.client, StubServer.intParam(call, "Id", -1));
                if (payment == null) {
                    return StubServer.fail("Платеж не найден");
                }
                JsonObject result = new JsonObject();
                result.add("payment", detail(call.client, payment));
                return StubServer.ok(result);
            }
        });

        StubServer.api("Payments/SignPayment", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                JsonObject body = call.json();
                JsonObject payment = find(call.client, body.get("Id").getAsInt());
                if (payment == null || !"NotSigned".equals(payment.get("SignStatus").getAsString())
                        || DONE.contains(payment.get("Status").getAsString()) || "delete".equals(payment.get("Status").getAsString())) {
                    return StubServer.fail("Платеж нельзя подписать");
                }
                if (!body.has("SmsCode")) {
                    sendCode(call, payment, "подпись платежа");
                    return StubServer.ok(null);
                }
                if (!useCode(call.client, payment, body.get("SmsCode").getAsString())) {
                    return StubServer.fail("Некорректный код подтверждения");
                }
                payment.addProperty("SignStatus", "Signed");
                if ("draft".equals(payment.get("Status").getAsString()) || "imported".equals(payment.get("Status").getAsString())) {
                    payment.addProperty("Status", "new");
                }
                return StubServer.ok(null);
            }
        });
        StubServer.api("Payments/RejectPayment", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                JsonObject body = call.json();
                List<JsonObject> rejected = new ArrayList<JsonObject>();
                for (JsonElement id : body.getAsJsonArray("Ids")) {
                    JsonObject payment = find(call.client, id.getAsInt());
                    if (payment == null || !"NotSigned".equals(payment.get("SignStatus").getAsString())
                            || DONE.contains(payment.get("Status").getAsString())) {
                        return StubServer.fail("Платеж нельзя отклонить");
                    }
                    rejected.add(payment);
                }
                for (JsonObject payment : rejected) {
                    payment.addProperty("Status", "delete");
                    payment.add("Cause", body.get("Description"));
                }
                return StubServer.ok(null);
            }
        });
        StubServer.api("Payments/WithdrawPayment", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                JsonObject body = call.json();
                JsonObject payment = find(call.client, body.get("Id").getAsInt());
                if (payment == null || !"Signed".equals(payment.get("SignStatus").getAsString())
                        || DONE.contains(payment.get("Status").getAsString())) {
                    return StubServer.fail("Платеж нельзя отозвать");
                }
                String code = body.has("SmsCode") && !body.get("SmsCode").isJsonNull() ? body.get("SmsCode").getAsString() : "";
                if (code.isEmpty()) {
                    sendCode(call, payment, "отзыв платежа");
                    return StubServer.ok(null);
                }
                if (!useCode(call.client, payment, code)) {
                    return StubServer.fail("Некорректный код подтверждения");
                }
                payment.addProperty("Status", "cancel");
                payment.add("Cause", body.get("Cause"));
                return StubServer.ok(null);
            }
        });
        StubServer.api("Payments/RepeatPayment", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                // A new payment to the payee of DocumentId, with the amount, purpose, account and VAT of the request.
                JsonObject body = call.json();
                JsonObject source = find(call.client, body.get("DocumentId").getAsInt());
                if (source == null) {
                    return StubServer.fail("Платеж не найден");
                }
                JsonObject payment = full(call.client, source);
                for (String key : new String[]{"Description", "NdsType"}) {
                    payment.add(key, body.get(key));
                }
                if (body.has("AccId") && !body.get("AccId").isJsonNull()) {
                    payment.add("AccId", body.get("AccId"));
                }
                return create(call, payment, body.get("Amount"));
            }
        });
        StubServer.api("Payments/Create", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                JsonObject body = call.json();
                JsonObject payment = new JsonObject();
                for (String key : PAYEE_KEYS) {
                    if (body.has(key) && !body.get(key).isJsonNull()) {
                        payment.add(key, body.get(key));
                    }
                }
                payment.addProperty("AccId", body.has("AccId") && !body.get("AccId").isJsonNull() ? body.get("AccId").getAsString() : "");
                payment.add("Description", body.get("Description"));
                payment.addProperty("NdsType", body.has("NdsType") ? body.get("NdsType").getAsInt() : 0);
                return create(call, payment, body.get("Amount"));
            }
        });

        StubServer.api("Payments/GetCreateData", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                JsonObject result = StubServer.seed().getAsJsonObject("PaymentLists").deepCopy();
                JsonArray accounts = Accounts.brief(call.client);
                result.add("AccountsList", accounts);
                return StubServer.ok(result);
            }
        });
        StubServer.api("Catalog/SearchPayees", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                // Payees whose name holds the text or whose ИНН starts with it.
                String input = call.param("Input") == null ? "" : call.param("Input").trim().toLowerCase(Locale.ROOT);
                JsonArray found = new JsonArray();
                if (input.isEmpty()) {
                    return StubServer.ok(found);
                }
                for (JsonElement element : StubServer.array(call.client, "Payees")) {
                    JsonObject payee = element.getAsJsonObject();
                    if (payee.get("CorrFullname").getAsString().toLowerCase(Locale.ROOT).contains(input)
                            || payee.get("CorrInn").getAsString().startsWith(input)) {
                        JsonObject item = new JsonObject();
                        item.add("Id", payee.get("Id"));
                        item.add("Title", payee.get("CorrFullname"));
                        item.add("Type", payee.get("CorrType"));
                        item.addProperty("IsTransfer", false);
                        found.add(item);
                    }
                }
                return StubServer.ok(found);
            }
        });
        StubServer.api("Payments/GetCreateModelForPayee", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                // The payees of Catalog/SearchPayees are no transfers: Type and IsTransfer name nothing more.
                JsonObject payee = payee(call.client, StubServer.intParam(call, "Id", -1));
                if (payee == null) {
                    return StubServer.fail("Получатель не найден");
                }
                JsonObject result = new JsonObject();
                result.add("model", payeeModel(payee));
                return StubServer.ok(result);
            }
        });
        StubServer.api("Payments/GetCreateModelForScan", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                // The recognizer reads any picture as the seed's scanned page; what is not a picture reads as nothing.
                JsonObject file = call.param("FileID") == null ? null : Chat.file(call.param("FileID"));
                if (file == null) {
                    return StubServer.fail("Файл не найден");
                }
                if (!file.has("MimeType") || !file.get("MimeType").getAsString().startsWith("image/")) {
                    return StubServer.fail("Не удалось распознать платеж");
                }
                JsonObject scan = StubServer.seed().getAsJsonObject("PaymentScan");
                JsonObject model = payeeModel(payee(call.client, scan.get("PayeeId").getAsInt()));
                for (String key : new String[]{"Amount", "Description", "NdsType"}) {
                    model.add(key, scan.get(key));
                }
                for (JsonElement element : StubServer.array(call.client, "Accounts")) {
                    JsonObject account = element.getAsJsonObject();
                    if ("RUR".equals(account.get("Currency").getAsString())) {
                        model.addProperty("AccId", account.get("Id").getAsString());
                        model.add("AccNumber", account.get("Number"));
                        break;
                    }
                }
                JsonObject result = new JsonObject();
                result.add("model", model);
                return StubServer.ok(result);
            }
        });
    }

    /** The client's payments as stored, as JSON text (for tests, which have their own Gson). */
    public static String payments(String login) {
        synchronized (StubServer.LOCK) {
            return StubServer.array(StubServer.client(login), "Payments").toString();
        }
    }

    /** The SMS code the server sent the client last and is still waiting for, or null. */
    public static String lastSms(String login) {
        synchronized (StubServer.LOCK) {
            String code = null;
            for (Map.Entry<String, JsonElement> sent : StubServer.client(login).getAsJsonObject("SmsCodes").entrySet()) {
                code = sent.getValue().getAsString();
            }
            return code;
        }
    }

    // ---------------------------------------------------------------- lists

    /**
     * A page of the current (history false) or history tab, newest first. The page starts after the furthest of the
     * two cursors: the payment lastPaymentId, and PageTicks, a date in .NET ticks (only older payments follow it).
     */
    private static JsonObject page(StubServer.Call call, boolean history) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonObject payment : sorted(call.client)) {
            String status = payment.get("Status").getAsString();
            if (!"delete".equals(status) && DONE.contains(status) == history) {
                list.add(payment);
            }
        }
        String lastPaymentId = call.param("lastPaymentId");
        String pageTicks = call.param("PageTicks");
        int start = 0;
        for (int i = 0; i < list.size(); i++) {
            JsonObject payment = list.get(i);
            if (payment.get("Id").getAsString().equals(lastPaymentId)) {
                start = Math.max(start, i + 1);
            }
        }
        if (pageTicks != null && !pageTicks.isEmpty()) {
            long ticks = Long.parseLong(pageTicks);
            int i = 0;
            while (i < list.size() && ticks(list.get(i)) >= ticks) {
                i++;
            }
            start = Math.max(start, i);
        }
        JsonArray items = new JsonArray();
        for (int i = start; i < Math.min(list.size(), start + PAGE_SIZE); i++) {
            items.add(item(list.get(i)));
        }
        JsonObject result = new JsonObject();
        result.add("Items", items);
        result.addProperty("HasMore", start + PAGE_SIZE < list.size());
        return StubServer.ok(result);
    }

    /** The client's payments with their payees' fields, newest first. */
    private static List<JsonObject> sorted(JsonObject client) {
        List<JsonObject> list = new ArrayList<JsonObject>();
        for (JsonElement element : StubServer.array(client, "Payments")) {
            list.add(full(client, element.getAsJsonObject()));
        }
        Collections.sort(list, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(time(b), time(a));
            }
        });
        return list;
    }

    /** A list row: {"Type":"Payment","Item":{…}} with the keys of the app's affairs Payment. */
    private static JsonObject item(JsonObject payment) {
        JsonObject item = new JsonObject();
        for (String key : new String[]{"Id", "CorrType", "Description", "Amount", "Currency", "CorrAccNumber", "CorrAccId",
                "NdsType", "NdsText", "CorrInn", "CorrKpp", "CorrFullname", "CorrBankBik", "Status", "SignStatus", "Favorite"}) {
            item.add(key, payment.get(key));
        }
        item.addProperty("DateCreated", time(payment) / 1000L);
        item.addProperty("Ticks", String.valueOf(ticks(payment)));
        JsonObject entry = new JsonObject();
        entry.addProperty("Type", "Payment");
        entry.add("Item", item);
        return entry;
    }

    /** The details: the payment with its account's and its payee's bank's fields. */
    private static JsonObject detail(JsonObject client, JsonObject source) {
        JsonObject payment = full(client, source);
        JsonObject account = account(client, payment.get("AccId").getAsString());
        if (account != null) {
            payment.add("AccNumber", account.get("Number"));
            payment.add("AccName", account.get("Name"));
            payment.add("AccBalance", account.get("Balance"));
        }
        JsonObject bank = bank(payment.get("CorrBankBik").getAsString());
        payment.addProperty("CorrBankName", bank != null ? bank.get("Name").getAsString() : "");
        payment.addProperty("CorrBankPlace", bank != null ? bank.get("Place").getAsString() : "");
        payment.addProperty("DateCreated", time(payment) / 1000L);
        payment.remove("PayeeId");
        payment.remove("HoursAgo");
        payment.remove("DaysAgo");
        payment.remove("Created");
        return payment;
    }

    /** A copy of a stored payment with its payee's fields, currency, VAT text and the keys every payment has. */
    private static JsonObject full(JsonObject client, JsonObject source) {
        JsonObject payment = new JsonObject();
        if (source.has("PayeeId")) {
            JsonObject payee = payee(client, source.get("PayeeId").getAsInt());
            for (String key : PAYEE_KEYS) {
                if (payee.has(key)) {
                    payment.add(key, payee.get(key));
                }
            }
        }
        for (Map.Entry<String, JsonElement> entry : source.entrySet()) {
            payment.add(entry.getKey(), entry.getValue());
        }
        for (String key : new String[]{"CorrKpp", "CorrAccId", "Uin", "NotificationText", "NotificationEmail"}) {
            if (!payment.has(key)) {
                payment.addProperty(key, "");
            }
        }
        JsonObject account = account(client, payment.get("AccId").getAsString());
        payment.addProperty("Currency", account != null ? account.get("Currency").getAsString() : "RUR");
        payment.addProperty("NdsText", nds(payment.get("NdsType").getAsInt()).get("Caption").getAsString());
        payment.addProperty("Favorite", false);
        return payment;
    }

    // ---------------------------------------------------------------- making and signing

    /** Checks a new payment, stores it as a new unsigned one and answers its Id. */
    private static JsonObject create(StubServer.Call call, JsonObject payment, JsonElement amountText) {
        double amount;
        try {
            amount = Double.parseDouble(amountText.getAsString().trim().replace(',', '.'));
        } catch (RuntimeException e) {
            amount = 0;
        }
        if (amount <= 0) {
            return StubServer.fail("Неверная сумма");
        }
        if (account(call.client, payment.get("AccId").getAsString()) == null) {
            return StubServer.fail("Счет списания не найден");
        }
        if (!payment.has("CorrFullname") || payment.get("CorrFullname").getAsString().trim().isEmpty()
                || !payment.has("CorrAccNumber") || !payment.get("CorrAccNumber").getAsString().matches("\\d{20}")) {
            return StubServer.fail("Неверные реквизиты получателя");
        }
        if (!payment.has("CorrBankBik") || bank(payment.get("CorrBankBik").getAsString()) == null) {
            return StubServer.fail("Банк получателя с таким БИК не найден");
        }
        if (!payment.has("Description") || payment.get("Description").getAsString().trim().isEmpty()) {
            return StubServer.fail("Не указано назначение платежа");
        }
        int id = 1000;
        for (JsonElement element : StubServer.array(call.client, "Payments")) {
            id = Math.max(id, element.getAsJsonObject().get("Id").getAsInt());
        }
        id++;
        for (String key : new String[]{"Id", "PayeeId", "HoursAgo", "DaysAgo", "Created", "Cause", "Currency", "NdsText", "Favorite"}) {
            payment.remove(key);
        }
        payment.addProperty("Id", id);
        payment.addProperty("AccId", payment.get("AccId").getAsInt());
        payment.addProperty("Amount", Math.round(amount * 100) / 100.0);
        payment.addProperty("Status", "new");
        payment.addProperty("SignStatus", "NotSigned");
        payment.addProperty("Created", System.currentTimeMillis());
        StubServer.array(call.client, "Payments").add(payment);
        JsonObject result = new JsonObject();
        result.addProperty("Id", id);
        return StubServer.ok(result);
    }

    /** Makes a new code for the payment and "sends" it: the server prints it. */
    private static void sendCode(StubServer.Call call, JsonObject payment, String what) {
        String code = String.format(Locale.US, "%04d", RANDOM.nextInt(10000));
        if (!call.client.has("SmsCodes")) {
            call.client.add("SmsCodes", new JsonObject());
        }
        // the latest code last
        call.client.getAsJsonObject("SmsCodes").remove(payment.get("Id").getAsString());
        call.client.getAsJsonObject("SmsCodes").addProperty(payment.get("Id").getAsString(), code);
        StubServer.log("SMS to " + call.login + ": код " + code + " — " + what + " №" + payment.get("Id").getAsString()
                + " на " + String.format(Locale.US, "%.2f", payment.get("Amount").getAsDouble()));
    }

    /** True when the code is the one last sent for the payment; a right code is used up. */
    private static boolean useCode(JsonObject client, JsonObject payment, String code) {
        JsonObject codes = client.getAsJsonObject("SmsCodes");
        String id = payment.get("Id").getAsString();
        if (codes == null || !codes.has(id) || !codes.get(id).getAsString().equals(code.trim())) {
            return false;
        }
        codes.remove(id);
        return true;
    }

    // ---------------------------------------------------------------- look-ups

    private static JsonObject find(JsonObject client, int id) {
        return byKey(StubServer.array(client, "Payments"), "Id", String.valueOf(id));
    }

    private static JsonObject payee(JsonObject client, int id) {
        return byKey(StubServer.array(client, "Payees"), "Id", String.valueOf(id));
    }

    private static JsonObject account(JsonObject client, String id) {
        return byKey(StubServer.array(client, "Accounts"), "Id", id);
    }

    private static JsonObject bank(String bik) {
        return byKey(StubServer.array(StubServer.seed(), "PaymentBanks"), "Bik", bik);
    }

    private static JsonObject nds(int id) {
        JsonObject nds = byKey(StubServer.seed().getAsJsonObject("PaymentLists").getAsJsonArray("NdsTypesList"), "Id", String.valueOf(id));
        return nds != null ? nds : byKey(StubServer.seed().getAsJsonObject("PaymentLists").getAsJsonArray("NdsTypesList"), "Id", "0");
    }

    private static JsonObject byKey(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            if (object.has(key) && object.get(key).getAsString().equals(value)) {
                return object;
            }
        }
        return null;
    }

    /** A create model (NewPayment keys) with the payee's requisites. */
    private static JsonObject payeeModel(JsonObject payee) {
        JsonObject model = new JsonObject();
        model.addProperty("CorrId", payee.get("Id").getAsString());
        for (String key : PAYEE_KEYS) {
            if (payee.has(key)) {
                model.add(key, payee.get(key));
            }
        }
        return model;
    }

    /** When the payment was made, in ms. */
    private static long time(JsonObject payment) {
        if (payment.has("Created")) {
            return payment.get("Created").getAsLong();
        }
        double hours = (payment.has("HoursAgo") ? payment.get("HoursAgo").getAsDouble() : 0)
                + (payment.has("DaysAgo") ? payment.get("DaysAgo").getAsDouble() * 24 : 0);
        return anchor - (long) (hours * HOUR_MS);
    }

    private static long ticks(JsonObject payment) {
        return time(payment) * 10000L + TICKS_AT_EPOCH;
    }
}
