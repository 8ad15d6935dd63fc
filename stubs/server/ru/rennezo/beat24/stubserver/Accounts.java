package ru.rennezo.beat24.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * The stub server's calls for the accounts: list, details, requisites. Everything comes
 * from the client's "Accounts" in seed-accounts.json; the transactions behind the cash flow are
 * served by Dashboard (account/GetAllTransactions) from the same seed.
 */
final class Accounts {

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private Accounts() {
    }

    static void register() {
        StubServer.api("account/GetAccountList", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                JsonArray list = new JsonArray();
                for (JsonElement element : StubServer.array(call.client, "Accounts")) {
                    JsonObject account = element.getAsJsonObject();
                    JsonObject item = new JsonObject();
                    item.addProperty("Id", account.get("Id").getAsString());
                    copy(account, item, "Name", "Number", "Currency", "Balance");
                    list.add(item);
                }
                return StubServer.ok(list);
            }
        });
        StubServer.api("account/GetDetail", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                JsonObject account = find(call);
                if (account == null) {
                    return StubServer.fail("Account not found");
                }
                JsonObject detail = new JsonObject();
                copy(account, detail, "Balance", "Blocked", "Available", "Name", "Number", "SafeNumber", "Id", "Bik", "Currency");
                detail.addProperty("StartDate", System.currentTimeMillis() - account.get("StartDaysAgo").getAsLong() * DAY_MS);
                return StubServer.ok(detail);
            }
        });
        StubServer.api("account/GetRequisite", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                JsonObject account = find(call);
                if (account == null) {
                    return StubServer.fail("Account not found");
                }
                JsonObject requisite = new JsonObject();
                // "Name" of the requisites is the bank's name, the account's own name is AccountName.
                requisite.add("Name", account.get("BankName"));
                copy(account, requisite, "FormattedNumber", "INN", "Bic", "Currency", "Number", "Payee",
                        "CorrespondentAccount", "AccountName");
                return StubServer.ok(requisite);
            }
        });
    }

    /** The client's account with the AccountId of the request, or null. */
    private static JsonObject find(StubServer.Call call) {
        String id = call.param("AccountId");
        for (JsonElement element : StubServer.array(call.client, "Accounts")) {
            JsonObject account = element.getAsJsonObject();
            if (account.get("Id").getAsString().equals(id)) {
                return account;
            }
        }
        return null;
    }

    /** The client's accounts in short, as the dashboard and the payment form list them. */
    static JsonArray brief(JsonObject client) {
        JsonArray accounts = new JsonArray();
        for (JsonElement element : StubServer.array(client, "Accounts")) {
            JsonObject item = new JsonObject();
            copy(element.getAsJsonObject(), item, "Id", "Name", "Number", "RefNumber", "Balance", "Currency");
            accounts.add(item);
        }
        return accounts;
    }

    private static void copy(JsonObject from, JsonObject to, String... keys) {
        for (String key : keys) {
            to.add(key, from.get(key));
        }
    }
}
