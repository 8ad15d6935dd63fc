/*
 * Gson-mapped ATM record whose annotated fields match the server's short keys, such as "Curr",
 * "Ops" and "Lat". toJson and fromJson each create a new default Gson.
 */
package ru.rennezo.beat24.objects;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class Atm {

	@SerializedName("Id")
	public String		id;
	@SerializedName("Bank")
	public String		bankName;
	@SerializedName("Address")
	public String		address;
	@SerializedName("Curr")
	public String		currency;
	@SerializedName("Ops")
	public String		operations;
	@SerializedName("Metro")
	public String		metro;
	@SerializedName("Distance")
	public double		distance;
	@SerializedName("Time")
	public String		workTime;
	@SerializedName("Lat")
	public double		latitude;
	@SerializedName("Lon")
	public double		longitude;

	public String toJson() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}

	public static Atm fromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json, Atm.class);
	}

	@Override
	public boolean equals(Object o) {
		// Two ATMs are equal when their coordinates match exactly as doubles, whatever their id,
		// bank or address.
		if (o instanceof Atm && ((Atm) o).latitude == latitude && ((Atm) o).longitude == longitude) {
			return true;
		} else {
			return false;
		}
	}

}
