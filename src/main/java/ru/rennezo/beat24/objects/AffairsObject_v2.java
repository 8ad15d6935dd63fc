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

/**
 * Gson deserializer that picks the concrete Item class from the "Type" field.
 */
public class AffairsObject_v2 implements JsonDeserializer<AffairsObject_v2>
{

	@SerializedName("Type")
	public AffairsType	type;
	
	public Item item;



	@DebugLog
	@Override
	public AffairsObject_v2 deserialize( JsonElement jsonElement, Type object, JsonDeserializationContext context ) throws JsonParseException
	{

		JsonObject jsonObject = jsonElement.getAsJsonObject();

		// Gson yields null for a type name the enum lacks; that case is handled just below.
		this.type = context.deserialize(jsonObject.get( "Type" ), AffairsType.class);
		this.item = null;

		if (this.type == null) {
			// Unknown types come back as Undefined, without reading "Item".
			return new AffairsObject_v2(AffairsType.Undefined, item);
		}
		
		// Types with no case here (Message, Svo, Undefined) get no item. Every case requires
		// "Item" to be a JSON object.
		switch ( this.type )
		{
			case Theme:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.Item1.class);
				break;
				
			case Goal:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.Item2.class);
				break;
			case Notification:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.Item4.class);
				break;
			case Payment:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.Item5.class);
				break;
			case CurrencyPaymentMail:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.Item6.class);
				break;
			case CurrencyPayment:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.Item7.class);
				break;
			case Document:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.Item8.class);
				break;
			case Currency:
				item = context.deserialize(jsonObject.get( "Item" ).getAsJsonObject(), Item.Item3.class);
				break;
				
		}
		

		// A new instance is returned; the registered deserializer keeps the type and item from its
		// last call in its own fields.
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
		return key().hashCode();
	}

	private String key() {
		if (item instanceof Theme) return "" + ((Theme) item).id;
		if (item instanceof ru.rennezo.beat24.objects.affairs.Payment) return "" + ((ru.rennezo.beat24.objects.affairs.Payment) item).id;
		if (item instanceof Notification) return "" + ((Notification) item).id;
		if (item instanceof Goal) return "" + ((Goal) item).ticks;
		return String.valueOf(item);
	}

	/**
	 * Marker subclasses, so one field can hold any item type while Gson still gets a concrete
	 * class. Currency maps to Item3 and Notification to Item4, not in enum order.
	 */
	public static interface Item {
		public static class Item1 extends Theme implements Item {}
		public static class Item2 extends Goal implements Item {}
		public static class Item3 extends Currency implements Item {}
		public static class Item4 extends Notification implements Item {}
		public static class Item5 extends ru.rennezo.beat24.objects.affairs.Payment implements Item {}
		public static class Item6 extends CurrencyPaymentMail implements Item {}
		public static class Item7 extends CurrencyPayment implements Item {}
		public static class Item8 extends Document implements Item {}
	}
}
