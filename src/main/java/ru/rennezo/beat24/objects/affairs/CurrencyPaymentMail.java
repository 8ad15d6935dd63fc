/*
 * Holds a currency payment letter as Gson maps it from JSON. It names the source account by number
 * and id, a separate account id for charges, and the counterparty's name, account, bank SWIFT
 * code, country and place, along with amount, currency, operation type and description.
 */
package ru.rennezo.beat24.objects.affairs;

import com.google.gson.annotations.SerializedName;

public class CurrencyPaymentMail {

    @SerializedName("AccNumber")
    public String accNumber;

    @SerializedName("AccId")
    public int accId;

    @SerializedName("CurrencyOperationType")
    public String currencyOperationType;

    @SerializedName("CorrBankSwift")
    public String corrBankSwift;

    @SerializedName("Description")
    public String description;

    @SerializedName("ChargesType")
    public String chargesType;

    @SerializedName("Currency")
    public String currency;

    @SerializedName("CorrCountryCode")
    public String corrCountryCode;

    @SerializedName("ChargesAccId")
    public int chargesAccId;

    @SerializedName("CorrFullname")
    public String corrFullname;

    /**
     * Ticks is read as a string, unlike the double DateCreated beside it.
     */
    @SerializedName("Ticks")
    public String ticks;

    @SerializedName("DateCreated")
    public double dateCreated;

    @SerializedName("CorrAccNumber")
    public String corrAccNumber;

    @SerializedName("Amount")
    public double amount;

    @SerializedName("BankMailId")
    public int bankMailId;

    @SerializedName("CorrPlace")
    public String corrPlace;

}
