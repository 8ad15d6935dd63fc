package ru.rennezo.beat24.accounts.detail;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.objects.accounts.AccountInfoObject;

public class AccountsInfoLoader extends CoreAsyncTaskLoader<AccountInfoObject>{
    String id;

    /**
     * Stores away the application context associated with context. Since Loaders can be used
     * across multiple activities it's dangerous to store the context directly; always use
     * {@link #getContext()} to retrieve the Loader's Context, don't use the constructor argument
     * directly. The Context returned by {@link #getContext} is safe to use across Activity instances.
     *
     * @param context  used to retrieve the application context.
     * @param id       id of the account to load.
     */
    public AccountsInfoLoader(Context context, String id) {
        super(context);
        this.id = id;
    }

    @Override
    public AccountInfoObject loadInBackground() {
        try {
            // Network request on the loader's background thread.
            String accountInfo = ApiCommands.getAccountsDetail(id);
            JsonParser jsonParser = new JsonParser();
            JsonObject object;
            object = jsonParser.parse(accountInfo).getAsJsonObject();
            // Data is assigned only when "success" is true and "result" is present. Otherwise the
            // value returned is whatever data already held.
            if ((object.has("success") && object.get("success").getAsBoolean())  && object.has("result")){
                JsonElement accounts = object.get("result");
                data = new Gson().fromJson(accounts, new TypeToken<AccountInfoObject>(){}.getType());
            }
        } catch (JsonParseException | IllegalStateException e) {
            e.printStackTrace();
            return null;
        }
        return data;
    }

}
