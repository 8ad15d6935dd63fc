/*
 * Holds a payment as Gson maps it from JSON: counterparty type, account, tax and bank codes and
 * full name, plus amount, currency, NDS type and text, status fields and a favorite flag. toJson
 * writes it back out.
 */
package ru.rennezo.beat24.objects.affairs;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Payment {

	@SerializedName("Id")
	public int id;

	@SerializedName("CorrType")
	public String corrType;

	@SerializedName("Description")
	public String description;

	@SerializedName("DateCreated")
	public double time;

	/**
	 * Amount is a double, as the amounts elsewhere, so large sums keep their kopecks.
	 */
	@SerializedName("Amount")
	public double amount;

	@SerializedName("Currency")
	public String currency;

	@SerializedName("CorrAccNumber")
	public String corrAccNumber;

	@SerializedName("CorrAccId")
	public String corrAccId;

	@SerializedName("NdsType")
	public int ndsType;

	@SerializedName("NdsText")
	public String ndsText;

	@SerializedName("CorrInn")
	public String corrInn;

	@SerializedName("CorrKpp")
	public String corrKpp;

	@SerializedName("CorrFullname")
	public String corrFullname;

	@SerializedName("CorrBankBik")
	public String corrBankBik;

	@SerializedName("Status")
	public String status;

	@SerializedName("SignStatus")
	public String signStatus;

	@SerializedName("Favorite")
	public boolean favorite;


	/**
	 * Builds a new Gson on each call and writes the fields under their SerializedName keys, so the
	 * output uses the keys the object is read with.
	 */
	public String toJson(){
		Gson gson = new Gson();
		return gson.toJson(this);
	}
}
