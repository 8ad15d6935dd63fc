/*
 * Carries one account's id, name, numbers, balance and currency. It is filled by Gson through the
 * SerializedName keys, by the field-by-field constructor, or from an org.json JSONObject, and its
 * getters only return the public fields.
 */
package ru.rennezo.beat24.objects.accounts;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountObject {

	@SerializedName("Id")
	public int id;

	@SerializedName("Name")
	public String name;

	@SerializedName("Number")
	public String number;

	@SerializedName("RefNumber")
	public String refNumber;

	@SerializedName("Balance")
	public double balance;

	@SerializedName("Currency")
	public String currency;

	/**
	 * The float balance widens to double when stored.
	 */
	public AccountObject(int id, String name, String number, String refNumber, float balance, String currency) {
		super();
		this.id = id;
		this.name = name;
		this.number = number;
		this.refNumber = refNumber;
		this.balance = balance;
		this.currency = currency;
	}

	public AccountObject(JSONObject o){
		// Keys are read in order, and the first missing or mistyped one throws. The exception is
		// only printed, so that field and every one after it keep 0 or null. Example: with no
		// "Number" key, id and name are filled but number, refNumber, balance and currency stay
		// unset.
		try {
			id = o.getInt("Id");
			name = o.getString("Name");
			number = o.getString("Number");
			refNumber = o.getString("RefNumber");
			balance = o.getDouble("Balance");
			currency = o.getString("Currency");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public String getRefNumber() {
		return refNumber;
	}

	public double getBalance() {
		return balance;
	}

	public String getCurrency() {
		return currency;
	}
}
