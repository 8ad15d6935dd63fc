/*
 * Builds URLs for the server API and sends each one through the shared
 * MainApplication.digestToken, returning its String result unchanged. Every method starts from
 * Urls.apiUri.buildUpon(), which gives a new builder, so adding path segments and query parameters
 * never changes the shared base Uri. Lookups put their inputs in query parameters and pass null as
 * the second argument to getResponse. Commands that send structured data build a Gson JsonObject
 * and pass its text instead. The class keeps no state, so its methods can be called in any order
 * and from any caller that may use digestToken.
 */
package ru.rennezo.beat24.api;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import hugo.weaving.DebugLog;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.objects.NewPayment;

public class ApiCommands {

    /**
     * Status is sent as its decimal text, so status 2 gives a URL ending in
     * GetPaymentOrdersFilter?Status=2.
     */
    public static String getFilter(int status) {
        String url;
        url = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("GetPaymentOrdersFilter")
                .appendQueryParameter("Status", String.valueOf(status))
                .build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Adds no parameters or credentials here; the URL is just the base with the segments
     * login/login, and logout differs only in its last segment.
     */
    public static String login() {
        String url;
        url = Urls.apiUri.buildUpon().appendPath("login").appendPath("login").build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    public static String logout() {
        String url;
        url = Urls.apiUri.buildUpon().appendPath("login").appendPath("logout").build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }


    @DebugLog
    public static String getPaymentInfo(int id) {
        String url;
        url = Urls.apiUri.buildUpon().appendPath("Payments").appendPath("GetPaymentDetail").appendQueryParameter("Id", String.valueOf(id)).build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Asks for a cashflow filter built from a filter number, an optional account and an optional
     * date range. Which parameters are sent depends on the two checks below.
     */
    public static String getCashflowFilter(int filter, String account, String timeStart, String timeEnd) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("account")
                .appendPath("GetCashflowFilter");
        builder.appendQueryParameter("Filter", String.valueOf(filter));
        // Only filter 4 carries a date range. With 4, timeStart and timeEnd are sent as From and
        // To. With any other value they are dropped even when set.
        if (filter == 4) {
            builder.appendQueryParameter("From", timeStart);
            builder.appendQueryParameter("To", timeEnd);
        }
        // A null or empty account, or the text "-1", leaves AccountId out. So filter 2 with
        // account "-1" gives a URL that ends in ?Filter=2.
        if (!TextUtils.isEmpty(account) && !account.equals("-1")) {
            builder.appendQueryParameter("AccountId", account);
        }
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Both Page and FilterId are always sent, and filterId is passed on as given with no check.
     */
    public static String getCashflow(int page, String filterId) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("account")
                .appendPath("GetCashflow");
        builder.appendQueryParameter("Page", String.valueOf(page));
        builder.appendQueryParameter("FilterId", filterId);
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Follows the same filter-4 date-range rule as getCashflowFilter, but AccountId is added in
     * every case, even for an empty account or "-1".
     */
    public static String getTransactionFilter(int filter, String account, String timeStart, String timeEnd) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("account")
                .appendPath("GetTransactionsFilter");
        builder.appendQueryParameter("Filter", String.valueOf(filter));
        if (filter == 4) {
            builder.appendQueryParameter("From", timeStart);
            builder.appendQueryParameter("To", timeEnd);
        }
        builder.appendQueryParameter("AccountId", account);
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Hits the same GetCashflow path as getCashflow, which differs only in letter case. Here
     * FilterId is fixed at 4, the value the filter builders pair with From and To, and the range
     * is sent directly with no Page.
     */
    public static String getCashFlow(String timeStart, String timeEnd) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("account")
                .appendPath("GetCashflow");
        builder.appendQueryParameter("FilterId", String.valueOf(4));
        builder.appendQueryParameter("From", timeStart);
        builder.appendQueryParameter("To", timeEnd);
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Has no filter check, so From and To are both added on every call, whatever the range values
     * are.
     */
    public static String getAllTransactions(String timeStart, String timeEnd) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("account")
                .appendPath("GetAllTransactions");
        builder.appendQueryParameter("From", timeStart);
        builder.appendQueryParameter("To", timeEnd);
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }


    /**
     * The transaction version of getCashflow: page and filterId go to GetTransactions under the
     * same keys.
     */
    public static String getTransaction(int page, String filterId) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("account")
                .appendPath("GetTransactions");
        builder.appendQueryParameter("Page", String.valueOf(page));
        builder.appendQueryParameter("FilterId", filterId);
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * -1 means no last id and leaves lastPaymentId out. Any other value, including 0, is sent, so
     * 57 gives lastPaymentId=57.
     */
    public static String getCompletedPayments(long last) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("GetCompletedPaymentOrders");
        if (last != -1) {
            builder.appendQueryParameter("lastPaymentId", String.valueOf(last));
        }
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }


    /**
     * The two paging values are checked separately. A lastPayment of -1 drops lastPaymentId, yet
     * PageTicks can still be sent, and the reverse also holds.
     */
    public static String getPaymentOrdersPagination(long lastPayment, String ticks) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("GetPaymentOrders");
        if (lastPayment != -1) {
            builder.appendQueryParameter("lastPaymentId", String.valueOf(lastPayment));
        }
        // PageTicks is added only when ticks is non-null and non-empty.
        if (!TextUtils.isEmpty(ticks)) {
            builder.appendQueryParameter("PageTicks", ticks);
        }
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Uses the same parameter rules as getPaymentOrdersPagination, sent to GetNewPaymentOrders
     * instead.
     */
    public static String getNewPaymentOrdersPagination(long lastPayment, String ticks) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("GetNewPaymentOrders");
        if (lastPayment != -1) {
            builder.appendQueryParameter("lastPaymentId", String.valueOf(lastPayment));
        }
        if (!TextUtils.isEmpty(ticks)) {
            builder.appendQueryParameter("PageTicks", ticks);
        }
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }


    /**
     * The search text goes under Name. Uri.Builder percent-encodes it, so a space in s is sent as
     * %20.
     */
    public static String searchPayments(String s){
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Search")
                .appendPath("SearchPayments");
        builder.appendQueryParameter("Name", s);
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }


    /**
     * Unlike searchPayments, this sends its inputs in a JSON body, not in the URL. The filter is
     * stored as a JSON string, so ("3", "rent") gives {"FilterId":"3","Name":"rent"}. Name is left
     * out when searchText is null or empty.
     */
    public static String getPayments(String filter, String searchText) {
        String url;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("FilterId", filter);
        if (!TextUtils.isEmpty(searchText)) {
            jsonObject.addProperty("Name", searchText);
        }
        url = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("GetPayments")
                .build().toString();
        return MainApplication.digestToken.getResponse(url, jsonObject.toString());
    }

    /**
     * The body is {"Id":id}, plus SmsCode only when a non-empty code is given. A null or empty
     * smsCode sends the id alone.
     */
    public static String approveSigning(int id, String smsCode) {
        String url;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("Id", id);
        if (!TextUtils.isEmpty(smsCode)) {
            jsonObject.addProperty("SmsCode", smsCode);
        }
        url = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("SignPayment")
                .build().toString();
        return MainApplication.digestToken.getResponse(url, jsonObject.toString());
    }

    /**
     * One description covers every id in the list. Gson turns the int array into a JSON array, so
     * {3, 7} gives "Ids":[3,7]. A null idList makes toJsonTree return JsonNull, and getAsJsonArray
     * on it throws IllegalStateException.
     */
    public static String rejectSigning(int[] idList, String description) {
        String url;
        JsonObject jsonObject = new JsonObject();
        JsonArray array = new Gson().toJsonTree(idList).getAsJsonArray();
        jsonObject.add("Ids", array);
        jsonObject.addProperty("Description", description);
        url = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("RejectPayment")
                .build().toString();
        return MainApplication.digestToken.getResponse(url, jsonObject.toString());
    }

    /**
     * Amount goes as JSON text, while DocumentId, AccId and NdsType go as numbers. A null accId is
     * stored by Gson as a JSON null, not left out.
     */
    public static String repeatPayment(int documentId, String amount, Integer accId, String accNumber, String description, int ndsType) {
        String url;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("DocumentId", documentId);
        jsonObject.addProperty("Amount", amount);
        jsonObject.addProperty("AccId", accId);
        jsonObject.addProperty("AccNumber", accNumber);
        jsonObject.addProperty("Description", description);
        jsonObject.addProperty("NdsType", ndsType);
        url = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("RepeatPayment")
                .build().toString();
        return MainApplication.digestToken.getResponse(url, jsonObject.toString());
    }

    /**
     * The description is sent under the key Cause. SmsCode is added on every call, unlike in
     * approveSigning, which drops an empty code.
     */
    public static String revokeSigning(int id, String description, String smsCode) {
        String url;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("Id", id);
        jsonObject.addProperty("Cause", description);
        jsonObject.addProperty("SmsCode", smsCode);
        url = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("WithdrawPayment")
                .build().toString();
        return MainApplication.digestToken.getResponse(url, jsonObject.toString());
    }

    /**
     * Passes an empty string as the second argument, not null, as getAccountsList and
     * getCreateData also do. Any difference between the two is decided inside
     * digestToken.getResponse.
     */
    @DebugLog
    public static String getDashboardAccounts() {
        String url;
        url = Urls.apiUri.buildUpon().appendPath("account").appendPath("GetDashboardAccounts").build().toString();
        return MainApplication.digestToken.getResponse(url, "");
    }


    public static String getAccountsList() {
        String url;
        url = Urls.apiUri.buildUpon().appendPath("account").appendPath("GetAccountList").build().toString();
        return MainApplication.digestToken.getResponse(url, "");
    }

    /**
     * The account id is passed on as text under AccountId. getAccountsRequisite builds the same
     * query for GetRequisite.
     */
    public static String getAccountsDetail(String id) {
        String url;
        url = Urls.apiUri.buildUpon().appendPath("account").appendPath("GetDetail").appendQueryParameter("AccountId", id).build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    public static String getAccountsRequisite(String id) {
        String url;
        url = Urls.apiUri.buildUpon().appendPath("account").appendPath("GetRequisite").appendQueryParameter("AccountId", id).build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * The search text goes under Input on the Catalog path and is percent-encoded by the builder.
     */
    public static String getSearchPayees(String s) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Catalog")
                .appendPath("SearchPayees");
        builder.appendQueryParameter("Input", s);
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Sends the payee type, involveId under the key Id, and the transfer flag, all as query text.
     */
    public static String getCreateModelForPayee(String type, int involveId, boolean isTransfer) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("GetCreateModelForPayee");
        builder.appendQueryParameter("Type", type);
        builder.appendQueryParameter("Id", String.valueOf(involveId));
        // isTransfer is sent as IsTransfer, with the text "true" or "false".
        builder.appendQueryParameter("IsTransfer", String.valueOf(isTransfer));
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }


    /**
     * Builds a create body from separate arguments. Uin is always 0 and IsCorrChanged always true.
     * Keys use the server's spelling, so the CorrFullName argument goes under CorrFullname. This
     * overload sends CorrBankInn and no AccNumber. The NewPayment overload sends AccNumber and
     * CorrInn instead.
     */
    public static String createPayment(String CorrType, String CorrFullName, String CorrAccNumber, String CorrBankBik, String CorrBankInn, String CorrKpp, Integer AccId, String Description, String NdsType, String Amount) {
        String url;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("Uin", 0);
        jsonObject.addProperty("IsCorrChanged", true);
        jsonObject.addProperty("CorrType", CorrType);
        jsonObject.addProperty("CorrFullname", CorrFullName);
        jsonObject.addProperty("CorrAccNumber", CorrAccNumber);
        jsonObject.addProperty("CorrBankBik", CorrBankBik);
        jsonObject.addProperty("CorrBankInn", CorrBankInn);
        jsonObject.addProperty("CorrKpp", CorrKpp);
        jsonObject.addProperty("AccId", AccId);
        jsonObject.addProperty("Description", Description);
        jsonObject.addProperty("NdsType", NdsType);
        jsonObject.addProperty("Amount", Amount);
        url = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("Create")
                .build().toString();
        return MainApplication.digestToken.getResponse(url, jsonObject.toString());
    }

    /**
     * Sends the same fixed Uin and IsCorrChanged as the other overload. The account and
     * correspondent fields are read from payment.
     */
    public static String createPayment(NewPayment payment) {
        String url;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("Uin", 0);
        jsonObject.addProperty("IsCorrChanged", true);
        jsonObject.addProperty("AccId", payment.accountID);
        jsonObject.addProperty("AccNumber", payment.accountNumber);
        jsonObject.addProperty("CorrType", payment.correspondentType);
        jsonObject.addProperty("CorrFullname", payment.correspondentFullName);
        jsonObject.addProperty("CorrAccNumber", payment.correspondentAccountNumber);
        jsonObject.addProperty("CorrInn", payment.correspondentInn);
        jsonObject.addProperty("CorrKpp", payment.correspondentKpp);
        jsonObject.addProperty("CorrBankBik", payment.correspondentBankBik);
        jsonObject.addProperty("Description", payment.description);
        jsonObject.addProperty("Amount", payment.amount);
        jsonObject.addProperty("NdsType", payment.ndsType);
        // Only the correspondent types NALOG and TAMOZH add the nine tax fields, from Kbk through
        // Stat; any other type sends the base fields alone. correspondentType must not be null,
        // because equals is called on it.
        if(payment.correspondentType.equals("NALOG") || payment.correspondentType.equals("TAMOZH")) {
            jsonObject.addProperty("Kbk", payment.kbk);
            jsonObject.addProperty("Okato", payment.okato);
            jsonObject.addProperty("Ground", payment.ground);
            jsonObject.addProperty("Tax1", payment.tax1);
            jsonObject.addProperty("Tax2", payment.tax2);
            jsonObject.addProperty("Tax3", payment.tax3);
            jsonObject.addProperty("TaxDocNum", payment.taxDocNum);
            jsonObject.addProperty("TaxDocDate", payment.taxDocDate);
            jsonObject.addProperty("Stat", payment.stat);
        }
        url = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("Create")
                .build().toString();
        return MainApplication.digestToken.getResponse(url, jsonObject.toString());
    }


    /**
     * The fileID text is sent unchanged as the FileID query parameter.
     */
    public static String getCreateModelForScan(String fileID) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Payments")
                .appendPath("GetCreateModelForScan");
        builder.appendQueryParameter("FileID", fileID);
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    public static String getCreateData() {
        String url;
        url = Urls.apiUri.buildUpon().appendPath("Payments").appendPath("GetCreateData").build().toString();
        return MainApplication.digestToken.getResponse(url, "");
    }

    /**
     * The body is {"Token":token,"Type":1}; Type is the same constant on every call.
     */
    public static String sendGCMToken(String token) {
        String url;
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty("Token", token);
        jsonObject.addProperty("Type", 1);
        url = Urls.apiUri.buildUpon()
                .appendPath("User")
                .appendPath("RegisterDevice")
                .build().toString();
        return MainApplication.digestToken.getResponse(url, jsonObject.toString());
    }
    /**
     * Sends no data of its own. The second argument is a string of two spaces, not null or empty.
     */
    public static String unregisterFromGCM() {
        String url;
        url = Urls.apiUri.buildUpon()
                .appendPath("User")
                .appendPath("UnregisterDevice")
                .build().toString();
        return MainApplication.digestToken.getResponse(url, "  ");
    }

    public static String getCurrentPackage() {
        String url;
        url = Urls.apiUri.buildUpon()
                .appendPath("User")
                .appendPath("GetCurrentPackage")
                .build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    public static String getCurrentUser() {
        String url;
        url = Urls.apiUri.buildUpon()
                .appendPath("User")
                .appendPath("GetCurrentUser")
                .build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * The theme id text goes as ThemeId with no check.
     */
    public static String getThemeById(String themeId) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Message")
                .appendPath("GetTheme");
        builder.appendQueryParameter("ThemeId", themeId);
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Uses the same paging rules as the payment-order lists. A lastActivity of -1 leaves the id
     * out, and any other value is sent under the key lastPaymentId. PageTicks is sent only when
     * ticks is not empty.
     */
    @DebugLog
    public static String getActivitiesForPage(long lastActivity, String ticks) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Activities")
                .appendPath("GetActivities");
        if (lastActivity != -1) {
            builder.appendQueryParameter("lastPaymentId", String.valueOf(lastActivity));
        }
        if (!TextUtils.isEmpty(ticks)) {
            builder.appendQueryParameter("PageTicks", ticks);
        }
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Page is sent as given, with no lower limit, unlike getMessages and getAnonymousMessages.
     */
    public static String getThemes(int page) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("message")
                .appendPath("getthemes");
        builder.appendQueryParameter("Page", String.valueOf(page));
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * The search text goes under Text on the Search path.
     */
    public static String searchThemes(String s) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Search")
                .appendPath("SearchThemes");
        builder.appendQueryParameter("Text", s);
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Sends the theme id and a page number that is kept at 1 or above.
     */
    @DebugLog
    public static String getMessages(int themeId, int page) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("message")
                .appendPath("getmessages");
        builder.appendQueryParameter("ThemeId", String.valueOf(themeId));
        // Pages start at 1, so 0 or -3 both become Page=1, while 2 stays 2.
        if (page <= 0) {
            page = 1;
        }
        builder.appendQueryParameter("Page", String.valueOf(page));
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    public static String getAnonymousMessages(int page) {
        String url;
        // The clamp must run first, because the chained builder below reads page while it builds
        // the URL.
        if (page <= 0) {
            page = 1;
        }
        url = Urls.apiUri.buildUpon()
                .appendPath("anonymousmessages")
                .appendPath("getmessages")
                .appendQueryParameter("Page", String.valueOf(page))
                .build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    public static String getIncomeInfo() {
        String url;
        url = Urls.apiUri.buildUpon().appendPath("Account").appendPath("GetIncomeInfo").build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * The four doubles bound the area to search and go as North, West, South and East, with the
     * map type as Filter.
     */
    public static String getMapPointsInside(double north, double west, double south, double east, int mapType) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Map")
                .appendPath("PontsInside");
        // String.valueOf(double) switches to exponent form for sizes below 10^-3 or at 10^7 and
        // above, so an edge of 0.0001 is sent as 1.0E-4.
        builder.appendQueryParameter("North", String.valueOf(north));
        builder.appendQueryParameter("West", String.valueOf(west));
        builder.appendQueryParameter("South", String.valueOf(south));
        builder.appendQueryParameter("East", String.valueOf(east));
        builder.appendQueryParameter("Filter", String.valueOf(mapType));
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Longitude, Latitude and Filter are always sent. Search is added only when non-empty, so an
     * empty search asks by location and filter alone.
     */
    public static String getMapSearchPoints(double longitude, double latitude, String search, int mapType) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Map")
                .appendPath("SearchPoints");

        builder.appendQueryParameter("Longitude", String.valueOf(longitude));
        builder.appendQueryParameter("Latitude", String.valueOf(latitude));
        builder.appendQueryParameter("Filter", String.valueOf(mapType));
        if (!TextUtils.isEmpty(search)) {
            builder.appendQueryParameter("Search", search);
        }
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * The city id text goes as CityId with no check.
     */
    public static String getMapMetroStations(String cityId) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Map")
                .appendPath("GetMetroStations");

        builder.appendQueryParameter("CityId", cityId);
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }

    /**
     * Sends the station id as Id and the map type as Filter, both as decimal text.
     */
    public static String getMapMetroAtm(int metroId, int mapType) {
        String url;
        Uri.Builder builder = Urls.apiUri.buildUpon()
                .appendPath("Map")
                .appendPath("GetMetroAtm");

        builder.appendQueryParameter("Id", String.valueOf(metroId));
        builder.appendQueryParameter("Filter", String.valueOf(mapType));
        url = builder.build().toString();
        return MainApplication.digestToken.getResponse(url, null);
    }


}
