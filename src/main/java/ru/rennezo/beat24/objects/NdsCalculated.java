/*
 * Plain holder that pairs an NdsObject with a percent, an amount and a currency, all kept as
 * strings exactly as passed in.
 */
package ru.rennezo.beat24.objects;

public class NdsCalculated {

    public NdsObject ndsObject;
    public String percent;
    public String amount;
    public String currency;

    public NdsCalculated(NdsObject ndsObject, String percent, String amount, String currency) {
        this.ndsObject = ndsObject;
        this.percent = percent;
        this.amount = amount;
        this.currency = currency;
    }
}
