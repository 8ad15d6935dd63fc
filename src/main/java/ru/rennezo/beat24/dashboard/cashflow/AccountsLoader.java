/*
 * Loads the dashboard accounts in the background from the API's JSON reply. It puts a -1 "all
 * accounts" entry first and then keeps only RUR accounts. A malformed reply gives null.
 */
package ru.rennezo.beat24.dashboard.cashflow;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.List;

import ru.rennezo.beat24.api.ApiCommands;
import ru.rennezo.beat24.core.CoreAsyncTaskLoader;
import ru.rennezo.beat24.objects.accounts.AccountObject;

public class AccountsLoader extends CoreAsyncTaskLoader<List<AccountObject>> {

	public AccountsLoader(Context context) {
		super(context);
	}

	@Override
	public List<AccountObject> loadInBackground() {
		try {

			String response = ApiCommands.getDashboardAccounts();

			JsonParser parser = new JsonParser();
			JsonObject rootObject = parser.parse(response).getAsJsonObject();
			// When success is false or result is missing, nothing is parsed and the data field is
			// returned as it already was.
			if (rootObject.has("success") && rootObject.get("success").getAsBoolean() && rootObject.has("result")) {

				JsonElement accounts = rootObject.get("result").getAsJsonObject().get("Accounts");
				Type type = new TypeToken<List<AccountObject>>() {
				}.getType();
				data = new Gson().fromJson(accounts, type);

				if (data != null) {
					// "All accounts" entry at the top of the list
					data.add(0, new AccountObject(-1, "Все счета", "", "", 12, "RUR"));
					// Stepping i back after a removal re-checks the index that the next element
					// moved into. For [RUR, USD, EUR], removing USD at 1 brings EUR to 1, which is
					// then checked. The -1 entry is RUR, so it always stays.
					for (int i = 0; i < data.size(); i++) {
						if (!data.get(i).getCurrency().equals("RUR")) {
							data.remove(i);
							i--;
						}
					}
				}

			}
		} catch (JsonParseException e) {
			e.printStackTrace();
			return null;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return null;
		}
		return data;

	}
}
