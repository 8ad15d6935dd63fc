/*
 * Finds the NdsObject whose id matches a payment operation, works out a percentage charge and a
 * total from a decimal amount string and that object's rate string, then formats them as a
 * two-line summary. checkOut uses defineNdsType for the lookup and wraps the figures in
 * NdsCalculated. setAmount reads that NdsCalculated back and takes the currency suffix from
 * Symbols.
 */
package ru.rennezo.beat24.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;
import java.util.Locale;

import ru.rennezo.beat24.objects.NdsCalculated;
import ru.rennezo.beat24.objects.NdsObject;

public class NdsHelper {

    /**
     * Returns null only when amount is empty or the list is null; otherwise always returns a
     * result. Amount and rate must parse as doubles, or NumberFormatException is thrown.
     */
    public static NdsCalculated checkOut(Context context, List<NdsObject> currentNds,
            String amount, int paymentOperationId, String currencyCode) {

        NdsObject otherNds = new NdsObject();

        if (!TextUtils.isEmpty(amount) && currentNds != null) {
            otherNds = defineNdsType(paymentOperationId, currentNds);
            if (otherNds!=null){
                if (otherNds.ndsRate!=null){
                    if ("0.0000".equals(otherNds.ndsRate)) { //дурацкая обработка, когда ставка 0,0000
                        // Only the exact string "0.0000" takes this path: the charge is left empty
                        // and the amount is passed through unchanged as the total.
                        return new NdsCalculated(otherNds, "",amount,
                                currencyCode);
                    }
                    // When the rate is already inside the amount, the charge is extracted as
                    // amount / (1 + rate/100) * rate/100; amount 120 with rate 20 gives 120 / 1.2
                    // * 0.2 = 20.00, and the total stays 120.
                    if (otherNds.ndsInAmount)
                        return new NdsCalculated(otherNds, String.format(Locale.ENGLISH,"%.2f",Double.parseDouble(amount)/((100+Double.parseDouble(otherNds.ndsRate))/100)*Double.parseDouble(otherNds.ndsRate)/100),
                            amount,currencyCode);
                    else {
                        // Otherwise the charge is added on top: amount 100 with rate 20 gives
                        // charge 20.00 and total 120.00, both with a dot separator because of
                        // Locale.ENGLISH.
                        return new NdsCalculated(otherNds,
                                String.format(Locale.ENGLISH,"%.2f",(Double.parseDouble(amount)*Double.parseDouble(otherNds.ndsRate)/100)),
                                String.format(Locale.ENGLISH,"%.2f",(Double.parseDouble(amount)+Double.parseDouble(amount)*Double.parseDouble(otherNds.ndsRate)/100)),
                                currencyCode);
                    }
                }
            }

            // defineNdsType never returns null, so this line is reached only when the matched
            // object's rate is null.
            return new NdsCalculated(otherNds, "", amount,
                    currencyCode);
        }
        return null;
    }

    public static String setAmount(NdsCalculated calculated) {
        // calculated.amount must be non-null here, or isEmpty throws.
        if (calculated!=null && calculated.ndsObject!=null && !calculated.amount.isEmpty()) {
            // A zero-rate result shows only the total, with no currency suffix, which matches the
            // empty charge that checkOut stores for it.
            if ("0.0000".equalsIgnoreCase(calculated.ndsObject.ndsRate))
                return "Итого  " + calculated.amount;
            else {
                return "Итого  " + calculated.amount + Symbols.getCurrency(calculated.currency) + "\n" + calculated.ndsObject.caption + " - " +calculated.percent + Symbols.getCurrency(calculated.currency);
            }
        } else
            return "";
    }

    /**
     * Scans the list and returns the first object whose id equals pay_op_id; if nothing matches,
     * or the list is empty, it returns a new NdsObject instead of null.
     */
    public static NdsObject defineNdsType(int pay_op_id, List<NdsObject> listOfObjects) {
        for (int i = 0; i < listOfObjects.size(); i++) {
            if (listOfObjects.get(i).id == pay_op_id)
                return listOfObjects.get(i);
        }
        // Сделать дефолтный
        return new NdsObject();
    }
}
