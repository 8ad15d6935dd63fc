/*
 * Holds an account's requisites as Gson maps them from JSON: names, formatted and plain numbers,
 * INN, payee, correspondent account and currency. The key "Bic" fills the field named bik.
 */
package ru.rennezo.beat24.objects.accounts;

import com.google.gson.annotations.SerializedName;

public class AccountRequisiteObject {

    @SerializedName("Name")
    public String name;

    @SerializedName("FormattedNumber")
    public String formattedNumber;

    @SerializedName("INN")
    public String inn;

    @SerializedName("Bic")
    public String bik;

    @SerializedName("Currency")
    public String currency;

    @SerializedName("Number")
    public String number;

    @SerializedName("Payee")
    public String payee;

    @SerializedName("CorrespondentAccount")
    public String corrAccount;

    @SerializedName("AccountName")
    public String accountName;

}
