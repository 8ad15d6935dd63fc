/*
 * Deal pairs a kind tag with a typed payload and is built from JSON by its nested Gson
 * deserializer. DESERIALIZER reads the integer "Type" member and maps it through TYPE.fromInt. For
 * theme and payment deals it hands the "Item" object back to Gson as the matching Item subclass.
 * An unknown code yields null instead of a Deal.
 */
package ru.rennezo.beat24.dashboard.finance;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.rennezo.beat24.objects.Payment;
import ru.rennezo.beat24.objects.Theme;
import ru.rennezo.beat24.objects.affairs.Goal;

public class Deal {

    public TYPE type;
    public Item item;

    public enum TYPE {
        Theme, Goal, Payment, Notification, Message, Document, Unsupported;

        /**
         * Codes 1 to 4 map to Theme, Goal, Payment and Notification in that order. Any other int,
         * including 0 and negatives, gives Unsupported, so Message and Document are never produced
         * here.
         */
        static TYPE fromInt(int type) {
            TYPE t;
            switch (type) {
                case 1:
                    t = Theme;
                    break;
                case 2:
                    t = Goal;
                    break;
                case 3:
                    t = Payment;
                    break;
                case 4:
                    t = Notification;
                    break;
                default:
                    t = Unsupported;
                    break;
            }
            return t;
        }
    }

    /**
     * Each nested class extends a model type and adds this marker, so Gson can build a Payment,
     * Goal or Theme that still fits the item field, and view holders can cast it back to the model
     * type.
     */
    public interface Item {
        class PaymentItem extends Payment implements Item {}
        class GoalItem extends Goal implements Item {}
        class ThemeItem extends Theme implements Item {}
    }

    public static final class DESERIALIZER implements JsonDeserializer<Deal> {
        @Override
        public Deal deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject jsonObject = json.getAsJsonObject();
            // If the object has no "Type" member, get returns null and this line throws instead of
            // returning Unsupported.
            TYPE type = TYPE.fromInt(jsonObject.get("Type").getAsInt());
            if (type == TYPE.Unsupported)
                return null;
            Deal deal = new Deal();
            deal.type = type;
            switch (deal.type) {
                case Theme:
                    deal.item = context.deserialize(jsonObject.get("Item").getAsJsonObject(), Item.ThemeItem.class);
                    break;
                case Payment:
                    deal.item = context.deserialize(jsonObject.get("Item").getAsJsonObject(), Item.PaymentItem.class);
                    break;
            }
            return deal;
        }
    }

}
