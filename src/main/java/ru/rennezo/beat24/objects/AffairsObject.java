/*
 * Builds one feed item from an org.json object. Its "Type" string decides which keys of the nested
 * "Item" object fill the shared fields: header, description, time and the others. Instances sort
 * by time, newest first. They count as equal when type, id and time all match.
 */
package ru.rennezo.beat24.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class AffairsObject implements Comparable<AffairsObject> {

    int id;
    String header;
    String description;
    String type;
    double time;
    int counter;
    String signStatus;

    String corrFullname;
    String currency;



    public String getSignStatus()
    {
        return signStatus;
    }


    public int getId() {
        return id;
    }

    public String getHeader() {
        return header;
    }

    public String getCurrency() {
        return currency;
    }

    public String getDescription() {
        return description;
    }

    public String getCorrFullname() {
        return corrFullname;
    }

    public String getType() {
        return type;
    }

    public double getTime() {
        return time;
    }

    public int getCounter() {
        return counter;
    }


    public AffairsObject(JSONObject object) {

        try {
            type = object.getString("Type");
            // Unknown strings map to Undefined. Undefined, Message, Document, Currency,
            // CurrencyPayment, CurrencyPaymentMail and Svo have no case below, so such items keep
            // only their type string and default fields.
            AffairsType affairsType = AffairsType.fromStringToEnum(type);
            switch (affairsType) {
                case Payment:
                    id = object.getJSONObject("Item").getInt("Id");
                    corrFullname = object.getJSONObject("Item").getString("CorrFullname");
                    // For a payment, the amount string becomes the header and the correspondent's
                    // full name goes into its own field.
                    header = object.getJSONObject("Item").getString("Amount");
                    description = object.getJSONObject("Item").getString("Description");
                    time = object.getJSONObject("Item").getDouble("DateCreated");
                    currency = object.getJSONObject("Item").getString("Currency");
                    signStatus = object.getJSONObject("Item").getString("SignStatus");
                    break;
                case Theme:
                    id = object.getJSONObject("Item").getInt("Id");
                    description = object.getJSONObject("Item").getString("LastMessageText");
                    time = object.getJSONObject("Item").getDouble("DateUpdated");
                    counter = object.getJSONObject("Item").getInt("UnreadMessagesCount");
                    header = object.getJSONObject("Item").getString("Title");
                    break;

                case Goal:
                    // Every goal gets this same fixed id, so equals tells two goals apart only by
                    // their time.
                    id = 283585258;
                    description = object.getJSONObject("Item").getString("Text");
                    header = object.getJSONObject("Item").getString("Title");
                    time = object.getJSONObject("Item").getDouble("DateCreated");
                    break;

                case Notification:
                    id = object.getJSONObject("Item").getInt("Id");
                    description = object.getJSONObject("Item").getString("Text");
                    header = object.getJSONObject("Item").getString("Title");
                    time = object.getJSONObject("Item").getDouble("DateCreated");
                    break;
            }
        } catch (JSONException e) {
            // A missing key stops parsing there; fields read before it keep their values and the
            // rest stay at their defaults.
            e.printStackTrace();
        }
    }


    @Override
    public boolean equals(Object o) {
        if (o != null && o instanceof AffairsObject)
            return (this.type == null ? ((AffairsObject) o).type == null : this.type.equals(((AffairsObject) o).type))
                    && this.id == ((AffairsObject) o).id && this.time==((AffairsObject) o).time;
        return false;
    }


    @Override
    public int compareTo(AffairsObject affairsObject) {

        // Orders by descending time: an item at 200 compared with one at 100 returns -1, so it
        // comes first.
        return 		this.time > affairsObject.time ? -1 :
                            this.time < affairsObject.time ? 1 : 0;
    }
}
