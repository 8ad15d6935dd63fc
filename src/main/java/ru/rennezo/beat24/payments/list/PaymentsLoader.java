/*
 * Fetches one page of payment items off the main thread for PaymentsListFragment. The request
 * bundle picks the call: search when a search word is set, otherwise new or past payment orders by
 * status, paged by id and date. The JSON reply must have "success" true and a "result" object
 * holding "Items" and "HasMore". Items are parsed with Gson into AffairsObject_v2 values, and the
 * page returns as a PaymentOrdersResult.
 */
package ru.rennezo.beat24.payments.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.log.EMP;
import ru.rennezo.beat24.log.LOG;
import ru.rennezo.beat24.objects.AffairsObject_v2;

@SuppressWarnings("deprecation")
public class PaymentsLoader extends AsyncTaskLoader<PaymentsListFragment.PaymentOrdersResult>
{
	private static final String LOG_TAG = PaymentsLoader.class.getSimpleName();
    /**
     * Built by PaymentsListFragment.startLoader with the keys declared below.
     */
    private Bundle bundle;
    public static final String PAYMENT_ID = "paymentId";
    public static final String DATE = "date";
    public static final String SEARCH = "search";
    public static final String FILTER_STATUS = "status";
    public Gson gson;

    public PaymentsLoader(Context context, Bundle bundle)
    {
        super(context);
        this.bundle = bundle;
    }

    @Override
    public PaymentsListFragment.PaymentOrdersResult loadInBackground()
    {
        List<AffairsObject_v2> payments = null;
        boolean hasMore = false;
        // Starts as true and is cleared only after the items and HasMore have both been read.
        boolean error = true;
        try {
            // Bundle getters give 0 for a missing int or long key, so an unset status falls to the
            // status-0 call.
            int status = bundle.getInt(FILTER_STATUS);
            long paymentId = bundle.getLong(PAYMENT_ID);
            String date = bundle.getString(DATE);
            String search = bundle.getString(SEARCH);

            String response = null;
            // A non-empty search word overrides the status and ignores the cursor; a status other
            // than 0 or 1 leaves response null.
            if (!TextUtils.isEmpty(search)) {
                response = ApiCommands.searchPayments(search);
            } else if (status == 0)
                response = ApiCommands.getNewPaymentOrdersPagination(paymentId, date);
            else if (status == 1)
                response = ApiCommands.getPaymentOrdersPagination(paymentId, date);
            EMP.d(LOG_TAG, "\n\n" + response + "\n\n");
            // An empty or null response skips parsing, so payments stays null and the fragment
            // shows its stub.
            if (!TextUtils.isEmpty(response)) {
                try {
                    JsonObject jsonResponse = new JsonParser().parse(response).getAsJsonObject();
                    if (jsonResponse.has("success")) {
                        boolean success = jsonResponse.get("success").getAsBoolean();
                        if (success && jsonResponse.has("result")) {
                            GsonBuilder gsonBuilder = new GsonBuilder();
                            // Fields Gson maps by reflection are matched to lower-case underscore
                            // JSON names, so someField maps to some_field.
                            gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
                            // Each array element is routed through this AffairsObject_v2 instance,
                            // registered as the type's adapter.
                            gsonBuilder.registerTypeAdapter(AffairsObject_v2.class, new AffairsObject_v2(null,null));
                            gson = gsonBuilder.create();
                            JsonObject results = jsonResponse.get("result").getAsJsonObject();
                            JsonArray jsonArray = results.get("Items").getAsJsonArray();
                            payments = gson.fromJson(jsonArray, new TypeToken<List<AffairsObject_v2>>() {}.getType());
                            hasMore = results.get("HasMore").getAsBoolean();
                            error = false;
                        }
                    }
                } catch (JsonParseException e) {
                    LOG.e(LOG_TAG, "error in parsing: " + response, e);
                }
            }
        } catch (JsonParseException | IllegalStateException e) {
            e.printStackTrace();
        }
        LOG.d(LOG_TAG, "loadInBackground() " + (payments != null ? payments.size() : 0));
        // A result object is always returned; on failure it carries null items, hasMore false and
        // error true.
        return new PaymentsListFragment.PaymentOrdersResult(payments, hasMore, error);
    }
}
