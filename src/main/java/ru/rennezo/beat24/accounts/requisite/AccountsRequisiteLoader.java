/*
 * Fetches one account's payment details in the background through ApiCommands, using the id given
 * at construction. The JSON reply is parsed with Gson into an AccountRequisiteObject. The same
 * success and result checks as the accounts list loader apply, but "result" is deserialized as a
 * single object rather than a list.
 */
package ru.rennezo.beat24.accounts.requisite;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.objects.accounts.AccountRequisiteObject;

public class AccountsRequisiteLoader extends CoreAsyncTaskLoader<AccountRequisiteObject> {

    /**
     * Account id sent with the request; it is set once in the constructor and used on every load.
     */
    String id;

    public AccountsRequisiteLoader(Context context, String id) {
        super(context);
        this.id = id;
    }

    @Override
    public AccountRequisiteObject loadInBackground() {
        try {
            String result = ApiCommands.getAccountsRequisite(id);

            JsonParser parser = new JsonParser();
            JsonObject resultObject = parser.parse(result).getAsJsonObject();

            // If "success" is missing or false, or "result" is absent, data is left unassigned and
            // the inherited field's current value is returned.
            if (resultObject.has("success")) {
                boolean success = resultObject.get("success").getAsBoolean();
                if (success && resultObject.has("result")) {
                    JsonElement requisite = resultObject.get("result");
                    Gson gson = new Gson();
                    data = gson.fromJson(requisite, new TypeToken<AccountRequisiteObject>() {}.getType());
                }
            }
            return data;
        } catch (JsonParseException | IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
    }
}
