/*
 * Background loader that requests a create model for a chosen payee, using its correspondent type,
 * id and transfer flag, and turns the response's result.model into a NewPayment.
 */
package ru.rennezo.beat24.payments.create;

import android.content.Context;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.objects.NewPayment;
import ru.rennezo.beat24.objects.SearchPayees;

public class NewPaymentForPayeeLoader extends CoreAsyncTaskLoader<NewPayment> {
   SearchPayees payee; 

    public NewPaymentForPayeeLoader (Context context, SearchPayees payee) {
        super(context);
        this.payee=payee;
    }

    @Override
    public NewPayment loadInBackground() {
        try {
            String response = ApiCommands.getCreateModelForPayee(payee.corrType, payee.id,payee.isTransfer);
            JsonParser parser = new JsonParser();
            JsonObject object = parser.parse(response).getAsJsonObject();

            // Only a response with success true and a result member becomes a payment; otherwise,
            // and when the text is not a JSON object, the inherited data field is returned
            // unchanged.
            final boolean success = object.has("success") && object.get("success").getAsBoolean() && object.has("result");
            if (success) {
                final JsonElement model = object.get("result").getAsJsonObject().get("model");
                data = NewPayment.fromJson(model);
            }
        } catch (JsonParseException | IllegalStateException e) {
            e.printStackTrace();
        }
        return data;
    }


}
