/*
 * Request body for a new payment. The long constructor fills the payer account, correspondent,
 * Uin, Kbk and Okato codes, tax fields, description, amount and ndsType. toJson then turns the
 * object into a Gson tree keyed by the serialized names. The no-arg constructor and the two
 * fromJson overloads let Gson rebuild one from a string or a tree.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

public class NewPayment {

    /**
     * The long constructor never sets this field, so it stays null unless Gson or direct
     * assignment fills it. Gson's default output skips null fields, so in that case it is absent
     * from toJson.
     */
    @SerializedName("Stat")
    public String stat;

    @SerializedName("AccId")
    public String accountID;

    @SerializedName("AccNumber")
    public String accountNumber;

    @SerializedName("CorrType")
    public String correspondentType;

    @SerializedName("CorrFullname")
    public String correspondentFullName;

    @SerializedName("CorrAccNumber")
    public String correspondentAccountNumber;

    @SerializedName("CorrInn")
    public String correspondentInn;

    @SerializedName("CorrKpp")
    public String correspondentKpp;

    @SerializedName("CorrBankBik")
    public String correspondentBankBik;

    @SerializedName("CorrId")
    public String correspondentID;

    @SerializedName("CorrAccId")
    public String corrAccID;

    @SerializedName("Uin")
    public String Uin;

    @SerializedName("Kbk")
    public String kbk;

    @SerializedName("Okato")
    public String okato;

    /**
     * Sent as a JSON array of strings; a null array is left out of toJson output.
     */
    @SerializedName("GroundTypesList")
    public String [] groundTypeList;

    @SerializedName("Ground")
    public String ground;

    @SerializedName("TaxDateTypesList")
    public String [] taxDateTypeList;

    @SerializedName("Tax1")
    public String tax1;

    @SerializedName("TaxDocNum")
    public String taxDocNum;

    @SerializedName("TaxDocDate")
    public String taxDocDate;

    @SerializedName("TaxTypesList")
    public String [] taxTypeList;

    @SerializedName("TaxType")
    public String taxType;

    @SerializedName("Tax2")
    public String tax2;

    @SerializedName("Tax3")
    public String tax3;

    @SerializedName("Description")
    public String description;

    /**
     * Amount travels as text here, while Payment reads Amount as a double.
     */
    @SerializedName("Amount")
    public String amount;

    /**
     * An int here, while Payment reads NdsType as a String.
     */
    @SerializedName("NdsType")
    public int ndsType;


    /**
     * Copies each argument into its matching field; stat is the only serialized field left unset.
     * Arrays are kept by reference, so later changes to a caller's array show up in the JSON.
     */
    public NewPayment(String accountID,
                      String accountNumber,
                      String correspondentType,
                      String correspondentFullName,
                      String correspondentAccountNumber,
                      String correspondentInn,
                      String correspondentKpp,
                      String correspondentBankBik,
                      String correspondentID,
                      String corrAccID,
                      String uin,
                      String kbk,
                      String okato,
                      String[] groundTypeList,
                      String ground,
                      String[] taxDateTypeList,
                      String tax1,
                      String taxDocNum,
                      String taxDocDate,
                      String[] taxTypeList,
                      String taxType,
                      String tax2,
                      String tax3,
                      String description,
                      String amount,
                      int ndsType) {
        this.accountID = accountID;
        this.accountNumber = accountNumber;
        this.correspondentType = correspondentType;
        this.correspondentFullName = correspondentFullName;
        this.correspondentAccountNumber = correspondentAccountNumber;
        this.correspondentInn = correspondentInn;
        this.correspondentKpp = correspondentKpp;
        this.correspondentBankBik = correspondentBankBik;
        this.correspondentID = correspondentID;
        this.corrAccID = corrAccID;
        Uin = uin;
        this.kbk = kbk;
        this.okato = okato;
        this.groundTypeList = groundTypeList;
        this.ground = ground;
        this.taxDateTypeList = taxDateTypeList;
        this.tax1 = tax1;
        this.taxDocNum = taxDocNum;
        this.taxDocDate = taxDocDate;
        this.taxTypeList = taxTypeList;
        this.taxType = taxType;
        this.tax2 = tax2;
        this.tax3 = tax3;
        this.description = description;
        this.amount = amount;
        this.ndsType = ndsType;
    }

    /**
     * Needed by Gson's fromJson and for filling the fields one by one.
     */
    public NewPayment() {
    }

    /**
     * Returns a JsonElement tree rather than a string, so a caller can add to it or embed it
     * before sending. Null fields are left out.
     */
    public JsonElement toJson() {
        return new Gson().toJsonTree(this);
    }

    public static NewPayment fromJson(String json) {
        return new Gson().fromJson(json, NewPayment.class);
    }

    /**
     * Overload for a tree that is already parsed, such as a member of a larger response, so it
     * need not be turned back into text first.
     */
    public static NewPayment fromJson(JsonElement json) {
        return new Gson().fromJson(json, NewPayment.class);
    }

}
