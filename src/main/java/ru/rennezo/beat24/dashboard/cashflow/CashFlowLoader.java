/*
 * Loads one page of transactions for the cash-flow screens on a background thread and caches the
 * last result for redelivery. loadInBackground gets a server filter id first when the bundle
 * carries none, creating it from the filter number, account and date range. It then fetches the
 * requested page with that id, using the cash-flow or the plain transaction calls according to the
 * dashboard flag. The filter id goes back in the result so later pages can reuse it. At start the
 * cached result is delivered, and a fresh load is forced when nothing is cached or the content
 * changed.
 */
package ru.rennezo.beat24.dashboard.cashflow;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.TransactionInfo;
import ru.rennezo.beat24.objects.TransactionObject;
import ru.rennezo.beat24.objects.accounts.AccountObject;
import ru.rennezo.beat24.utils.GraphUtils;

public class CashFlowLoader extends CoreAsyncTaskLoader<CashFlowLoader.CashFlowTransactionsResult> {

    /**
     * Bundle keys the caller fills; a missing int or long reads back as 0, a missing boolean as
     * false and a missing string as null.
     */
    public static final String FILTER_NUMBER = "filter_number";
    public static final String FILTER_ID = "filter_id";
    public static final String PAGE = "page";
    public static final String START_DATE = "start_date";
    public static final String END_DATE = "end_date";
    public static final String ACCOUNT_ID = "account_id";
    public static final String FROM_DATE = "from";
    public static final String TO_DATE = "to";
    public static final String KEY_DASHBOARD = "dashboard";
    private static final String LOG_TAG = CashFlowLoader.class.getSimpleName();

    /**
     * Last delivered result, handed back at once by onStartLoading; onReleaseResources clears it
     * only when the released result is this one.
     */
    private CashFlowTransactionsResult data;

    private int page;
    private Bundle bundle;

    public CashFlowLoader(Context context, Bundle bundle) {
        super(context);
        this.bundle = bundle;
    }

    @Override
    public synchronized CashFlowTransactionsResult loadInBackground() {
        EMP.d(this, "loadInBackground()");
        // The cache is emptied before fetching; deliverResult sets it again when the new result
        // arrives.
        data = null;

        ArrayList<TransactionObject> trans = null;
        List<GraphUtils.GraphData> graphDatas = null;
        List<AccountObject> accounts = null;
        TransactionInfo info = null;

        int filterNumber = bundle.getInt(FILTER_NUMBER);
        page = bundle.getInt(PAGE);
        int accountID = bundle.getInt(ACCOUNT_ID);
        String filterID = bundle.getString(FILTER_ID);
        boolean hasMore = false;
        long startDate = bundle.getLong(START_DATE);
        long endDate = bundle.getLong(END_DATE);
        String fromDate = bundle.getString(FROM_DATE);
        String toDate = bundle.getString(TO_DATE);
        boolean dashboard = bundle.getBoolean(KEY_DASHBOARD);

        EMP.d(this, "filterNum:" + filterNumber + ", filterID:" + filterID + ", accountID:" + accountID + ", page:" + page);

        try {
            // With no filter id yet, one is created on the server first. For example, page 1
            // without an id makes two calls (create filter, then fetch), while page 2 with the id
            // from the first result makes only the fetch.
            if (TextUtils.isEmpty(filterID)) {

                String filter = "";
                if (dashboard) {
                    // On the dashboard an account id of -1 is sent as an empty string; the
                    // transaction screen always sends the number.
                    filter = ApiCommands.getCashflowFilter(filterNumber, accountID != -1 ? String.valueOf(accountID) : "", fromDate, toDate);
                } else {
                    filter = ApiCommands.getTransactionFilter(filterNumber, String.valueOf(accountID), fromDate, toDate);
                }

                if (!TextUtils.isEmpty(filter)) {
                    JsonObject obj = new JsonParser().parse(filter).getAsJsonObject();
                    // The id is taken only from a response whose success is true and that holds
                    // result; otherwise filterID stays empty and the fetch below still runs with
                    // it.
                    if (obj.has("success") && obj.get("success").getAsBoolean()) {

                        if (obj.has("result")) {
                            JsonObject object = obj.get("result").getAsJsonObject();
                            filterID = object.get("id").getAsString();
                        }
                    }
                }
            }

            String transactions = "";

            if (dashboard) {
                transactions = ApiCommands.getCashflow(page, filterID);
            } else {
                transactions = ApiCommands.getTransaction(page, filterID);
            }

            EMP.d(LOG_TAG, "response: " + transactions);

            if (!TextUtils.isEmpty(transactions)) {
                // A page response that fails to parse is logged with its raw text and leaves the
                // defaults: an empty list, hasMore false, no graph and no info.
                try {
                    JsonObject obj2 = new JsonParser().parse(transactions).getAsJsonObject();

                    if (obj2.has("success") && obj2.get("success").getAsBoolean() && obj2.has("result")) {

                        JsonObject object = obj2.get("result").getAsJsonObject();

                        JsonArray transactionsArray = object.get("Transactions").getAsJsonArray();
                        trans = new Gson().fromJson(transactionsArray, new TypeToken<List<TransactionObject>>() {
                        }.getType());
                        hasMore = object.get("HasMore").getAsBoolean();

                        // Graph points, the server range and the summary info are read only for
                        // page 1; later pages give just transactions and the more-flag.
                        if (page == 1) {
                            if (dashboard) {
                                JsonObject graphData = object.get("GraphData").getAsJsonObject();
                                graphDatas = GraphUtils.GraphData.toList(graphData.get("GraphPoints").getAsJsonObject());
                                // Server From and To, when present, replace the start and end
                                // dates from the bundle; otherwise the bundle values (0 if unset)
                                // are returned.
                                if (graphData.has("From")) {
                                    startDate = graphData.getAsJsonObject().get("From").getAsLong();
                                }
                                if (graphData.has("To")) {
                                    endDate = graphData.get("To").getAsLong();
                                }
                            } else {
                                // Outside the dashboard the whole result object is mapped onto
                                // TransactionInfo by its field names.
                                info = new Gson().fromJson(object, new TypeToken<TransactionInfo>() {}.getType());
                            }
                        }
                    }
                } catch (JsonParseException e) {
                    LOG.e(LOG_TAG, "error in parsing: " + transactions, e);
                }
            }
        } catch (JsonParseException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The transaction list is never null in the result, so onLoadFinished can use it without a
        // check.
        if (trans == null) {
            trans = new ArrayList<>();
        }

        // Arguments follow the constructor order, in which filterId sits between startDate and
        // endDate.
        return new CashFlowTransactionsResult(trans, graphDatas, accounts, hasMore, startDate, filterID, endDate, page, info);
    }

    @Override
    public synchronized void deliverResult(CashFlowTransactionsResult data) {
        EMP.d(this, "deliverResult()");
        if (isReset() && data != null) {
            onReleaseResources(data);
        }

        CashFlowTransactionsResult oldResult = this.data;
        this.data = data;

        if (isStarted()) {
            super.deliverResult(data);
        }

        if (oldResult != null && oldResult != data) {
            onReleaseResources(oldResult);
        }
    }

    @Override
    protected void onStartLoading() {
        EMP.d(this, "onStartLoading()");
        // Cached data is handed over at once; a reload is forced only if nothing is cached or the
        // content was marked changed.
        if (data != null) {
            deliverResult(data);
        }

        if (takeContentChanged() || data == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        EMP.d(this, "onStopLoading()");
        cancelLoad();
    }

    @Override
    public void onCanceled(CashFlowTransactionsResult data) {
        EMP.d(this, "onCanceled()");
        super.onCanceled(data);

        onReleaseResources(data);
    }

    @Override
    protected void onReset() {
        EMP.d(this, "onReset()");
        super.onReset();

        onStopLoading();
        if (data != null) {
            onReleaseResources(data);
        }
    }

    @Override
    protected void onReleaseResources(CashFlowTransactionsResult data) {
        EMP.d(this, "onReleaseResources()");
        // Release only drops the reference, and only when it points at the cached result, so
        // releasing an older result keeps the current one cached.
        if (this.data == data) {
            this.data = null;
        }
    }

    /**
     * Snapshot of one loaded page; graphDatas and transactionInfo, and the server's start and end
     * dates, are filled only for page 1.
     */
    public static class CashFlowTransactionsResult {
        public final ArrayList<TransactionObject> transactions;
        public final List<GraphUtils.GraphData> graphDatas;
        public final List<AccountObject> accounts;
        public final boolean hasMore;
        public final long startDate;
        public final long endDate;
        public final String filterId;
        public final int page;
        public final TransactionInfo transactionInfo;

        public CashFlowTransactionsResult(ArrayList<TransactionObject> orders, List<GraphUtils.GraphData> graphDatas, List<AccountObject> accounts, boolean hasMore, long startDate, String filterId, long endDate, int page, TransactionInfo transactionInfo) {
            this.transactions = orders;
            this.graphDatas = graphDatas;
            this.accounts = accounts;
            this.hasMore = hasMore;
            this.startDate = startDate;
            this.endDate = endDate;
            this.filterId = filterId;
            this.page = page;
            this.transactionInfo = transactionInfo;
        }
    }
}
