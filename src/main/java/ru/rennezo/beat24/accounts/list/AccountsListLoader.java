/*
 * Fetches the account list in the background through ApiCommands and parses the JSON reply with
 * Gson into a list of AccountListObject. The reply is used only when it is a JSON object whose
 * "success" is true and which holds a "result" element, which is deserialized as a list.
 */
package ru.rennezo.beat24.accounts.list;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.objects.accounts.AccountListObject;

public class AccountsListLoader extends CoreAsyncTaskLoader<List<AccountListObject>> {

    public AccountsListLoader(Context context) {
        super(context);
    }

    @Override
    public List<AccountListObject> loadInBackground() {
        try {
            String result = ApiCommands.getAccountsList();

            JsonParser parser = new JsonParser();
            JsonObject resultObject = parser.parse(result).getAsJsonObject();

            // If "success" is missing or false, or "result" is absent, data is not assigned here
            // and the inherited data field's current value is returned.
            if (resultObject.has("success")) {
                boolean success = resultObject.get("success").getAsBoolean();
                if (success && resultObject.has("result")) {
                    JsonElement array = resultObject.get("result");
                    Gson gson = new Gson();
                    // The anonymous TypeToken subclass captures the generic List type, so Gson
                    // builds AccountListObject elements instead of generic maps.
                    data = gson.fromJson(array, new TypeToken<List<AccountListObject>>() {}.getType());
                }
            }
            return data;
        } catch (JsonParseException | IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
    }
}
