/*
 * Fetches one payment's details by id through ApiCommands and turns the JSON reply into a Payment.
 * It returns null when the reply is empty, is malformed JSON or is not marked successful.
 */
package ru.rennezo.beat24.payments;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import hugo.weaving.DebugLog;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.objects.Payment;

public class PaymentInfoLoader extends CoreAsyncTaskLoader<Payment> {

    private final int paymentID;

    @DebugLog
    public PaymentInfoLoader(Context context, int paymentID) {
        super(context);
        this.paymentID = paymentID;
    }

    @Override
    public Payment loadInBackground() {
        String response = ApiCommands.getPaymentInfo(paymentID);
        if (!TextUtils.isEmpty(response)) {
            try {
                final JsonObject json = new JsonParser().parse(response).getAsJsonObject();
                // Expects a reply shaped like {"success":true,"result":{"payment":{...}}}. A false
                // success or a missing result key falls through to null.
                if (json.has("success") && json.get("success").getAsBoolean() && json.has("result")) {
                    // If result has no payment key, get returns null and Gson's fromJson then
                    // returns null as well.
                    JsonElement paymentJson = json.get("result").getAsJsonObject().get("payment");
                    return (new Gson()).fromJson(paymentJson, Payment.class);
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


}
