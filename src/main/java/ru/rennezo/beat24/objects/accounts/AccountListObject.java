package ru.rennezo.beat24.objects.accounts;

import com.google.gson.annotations.SerializedName;

/**
 * Item of account/GetAccountList. The id is kept as the string the server sends.
 */
public class AccountListObject {

    @SerializedName("Id")
    public String id;

    @SerializedName("Name")
    public String name;

    @SerializedName("Number")
    public String number;

    @SerializedName("Currency")
    public String currency;

    @SerializedName("Balance")
    public double balance;

}
