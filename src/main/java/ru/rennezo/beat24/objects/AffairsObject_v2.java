/*
 * Gson deserializer and holder for a feed item. It reads the "Type" enum, picks the matching Item
 * subclass and lets the Gson context deserialize "Item" into it, then returns a new instance
 * holding both. Equality and hash codes come from the type plus a per-item key, so the same item
 * parsed twice compares equal and collapses in hash-based sets. deserialize first writes into the
 * deserializer instance's own fields, then copies them into the returned object.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import hugo.weaving.DebugLog;

import java.lang.reflect.Type;

import ru.rennezo.beat24.objects.affairs.Currency;
import ru.rennezo.beat24.objects.affairs.CurrencyPayment;
import ru.rennezo.beat24.objects.affairs.CurrencyPaymentMail;
import ru.rennezo.beat24.objects.affairs.Document;
import ru.rennezo.beat24.objects.affairs.Goal;
import ru.rennezo.beat24.objects.affairs.Notification;

public class AffairsObject_v2 implements JsonDeserializer<AffairsObject_v2>
{

	@SerializedName("Type")
	public AffairsType	type;
	
	/**
	 * One of the marker subclasses in Item, or null when the type has no item class.
	 */
	public Item item;



	@DebugLog
	@Override
	public AffairsObject_v2 deserialize( JsonElement jsonElement, Type object, JsonDeserializationContext context ) throws JsonParseException
	{

		JsonObject jsonObject = jsonElement.getAsJsonObject();

		// Gson's enum mapping gives null for a name it does not know; the next check turns that
		// into Undefined with no item.
		this.type = context.deserialize(jsonObject.get( "Type" ), AffairsType.class);
		this.item = null;

		if (this.type == null) {
			return new AffairsObject_v2(AffairsType.Undefined, item);
		}
		
		// Types with no case here (Message, Svo, Undefined) get no item. Every case requires
		// "Item" to be a JSON object.
		switch ( this.type )
		{
			case Theme:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.ThemeItem.class);
				break;
				
			case Goal:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.GoalItem.class);
				break;
			case Notification:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.NotificationItem.class);
				break;
			case Payment:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.PaymentItem.class);
				break;
			case CurrencyPaymentMail:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.CurrencyPaymentMailItem.class);
				break;
			case CurrencyPayment:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.CurrencyPaymentItem.class);
				break;
			case Document:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.DocumentItem.class);
				break;
			case Currency:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.CurrencyItem.class);
				break;
				
		}
		

		return new AffairsObject_v2(this.type, this.item);
	}

	public AffairsObject_v2(AffairsType type, Item item) {
		this.item = item;
		this.type = type;
	}

	/**
	 * The same affair: the same type and the same item, by its Id (a goal has none: by its Ticks).
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof AffairsObject_v2 && ((AffairsObject_v2) o).type == type && key().equals(((AffairsObject_v2) o).key());
	}

	@Override
	public int hashCode() {
		// Derived only from the key, and equals also requires equal keys, so equal objects always
		// share a hash code.
		return key().hashCode();
	}

	/**
	 * Themes, payments and notifications use their id as the key, and goals use their ticks. Any
	 * other item falls back to String.valueOf, which gives "null" when there is no item.
	 */
	private String key() {
		if (item instanceof Theme) return "" + ((Theme) item).id;
		if (item instanceof ru.rennezo.beat24.objects.affairs.Payment) return "" + ((ru.rennezo.beat24.objects.affairs.Payment) item).id;
		if (item instanceof Notification) return "" + ((Notification) item).id;
		if (item instanceof Goal) return "" + ((Goal) item).ticks;
		return String.valueOf(item);
	}

	/**
	 * Marker subclasses, so one field can hold any item type while Gson still gets a concrete
	 * class, one per type.
	 */
	public static interface Item {
		/**
		 * Each class only adds the Item marker to its base class, so the instanceof checks in
		 * key() still match the base types.
		 */
		public static class ThemeItem extends Theme implements Item {}
		public static class GoalItem extends Goal implements Item {}
		public static class CurrencyItem extends Currency implements Item {}
		public static class NotificationItem extends Notification implements Item {}
		public static class PaymentItem extends ru.rennezo.beat24.objects.affairs.Payment implements Item {}
		public static class CurrencyPaymentMailItem extends CurrencyPaymentMail implements Item {}
		public static class CurrencyPaymentItem extends CurrencyPayment implements Item {}
		public static class DocumentItem extends Document implements Item {}
	}
}
