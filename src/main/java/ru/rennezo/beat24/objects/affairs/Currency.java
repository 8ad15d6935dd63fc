/*
 * Describes a currency operation as Gson reads it: credit and debit amounts, the two accounts
 * involved as nested CreditAccount and DebitAccount objects, and its type, id and status strings.
 */
package ru.rennezo.beat24.objects.affairs;

import com.google.gson.annotations.SerializedName;

import ru.rennezo.beat24.objects.affairs.currency.CreditAccount;
import ru.rennezo.beat24.objects.affairs.currency.DebitAccount;

public class Currency {

    @SerializedName("AmountCredit")
    public double amountCredit;

    @SerializedName("AmountDebit")
    public double amountDebit;

    @SerializedName("CreditAccount")
    public CreditAccount creditAccount;

    /**
     * DateCreated arrives as a JSON number and is kept as a double.
     */
    @SerializedName("DateCreated")
    public double dateCreated;

    @SerializedName("DebitAccount")
    public DebitAccount debitAccount;

    @SerializedName("DocType")
    public String docType;

    @SerializedName("Id")
    public int id;

    @SerializedName("SignStatus")
    public String signStatus;

    @SerializedName("Status")
    public String status;

}
