/*
 * Lists that arrive together for payments: accounts, correspondent types, ground types, tax types,
 * ndsType entries and tax date types, plus a Stat string. Gson maps them from and to JSON as one
 * unit, from a string or an already-parsed tree.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.util.List;

import ru.rennezo.beat24.objects.accounts.AccountObject;

public class PaymentDataLists {

    @SerializedName("Stat")
    public String stat;

    @SerializedName("AccountsList")
    public List<AccountObject> accounts;

    @SerializedName("CorrTypesList")
    public List<CorrType> corrTypes;

    @SerializedName("GroundTypesList")
    public List<GroundType> groundTypes;

    /**
     * Parsed with GroundType, the same class used for groundTypes.
     */
    @SerializedName("TaxTypesList")
    public List<GroundType> taxTypes;

    @SerializedName("NdsTypesList")
    public List<NdsObject> ndsTypes;

    @SerializedName("TaxDateTypesList")
    public List<TaxDateType> taxDateTypes;

    public String toJson() {
        return new Gson().toJson(this);
    }

    public static PaymentDataLists fromJson(String json) {
        return new Gson().fromJson(json, PaymentDataLists.class);
    }

    public static PaymentDataLists fromJson(JsonElement json) {
        return new Gson().fromJson(json, PaymentDataLists.class);
    }

}
