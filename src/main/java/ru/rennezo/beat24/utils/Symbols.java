/*
 * Maps currency identifiers, either the numeric codes 840, 978 and 810 or the letter codes USD,
 * EUR and RUR, matched case-insensitively, to a symbol suffix or a Russian display name. It also
 * formats amounts with or without their fractional part.
 */
package ru.rennezo.beat24.utils;

import java.text.NumberFormat;
import java.util.Locale;

public class Symbols {

	/**
	 * Each symbol begins with a space so it can be appended straight after an amount.
	 */
	public static String USD = " \u0024";
	public static String EUR = " \u20AC";
	public static String RUR = " \u20BD";

	/**
	 * Null, empty or unknown input yields a single space, never null, so callers can concatenate
	 * the result safely.
	 */
	public static String getCurrency(String currency) {
		if (currency != null && !currency.equals("")) {
			if ("840".equalsIgnoreCase(currency)) {
				return USD;
			} else if ("978".equalsIgnoreCase(currency)) {
				return EUR;
			} else if ("810".equalsIgnoreCase(currency)) {
				return RUR;
			} else if ("USD".equalsIgnoreCase(currency)) {
				return USD;
			} else if ("EUR".equalsIgnoreCase(currency)) {
				return EUR;
			} else if ("RUR".equalsIgnoreCase(currency)) {
				return RUR;
			} else
				return " ";
		}
		return " ";
	}

	/**
	 * Null, empty or unknown input yields the literal "NONE".
	 */
	public static String getCurrencyName(String currency) {
		if (currency != null && !currency.equals("")) {
			if ("USD".equalsIgnoreCase(currency)) {
				return "Доллары США";
			} else if ("EUR".equalsIgnoreCase(currency)) {
				return "Евро";
			} else if ("RUR".equalsIgnoreCase(currency)) {
				return "Российские рубли";
			} else if ("840".equalsIgnoreCase(currency)) {
				return "Доллары США";
			} else if ("978".equalsIgnoreCase(currency)) {
				return "Евро";
			} else if ("810".equalsIgnoreCase(currency)) {
				return "Российские рубли";
			} else
				return "NONE";
		}
		return "NONE";
	}

	public static String withoutKopeiki(float money) {
		NumberFormat numForm = NumberFormat.getCurrencyInstance();
		String newMoney = numForm.format(money);
		// getCurrencyInstance follows the device locale; cutting at the first comma drops the
		// fraction where the comma is the decimal separator, so "1 234,56 ₽" becomes "1 234".
		if (newMoney.contains(",")){
			newMoney = newMoney.substring(0,newMoney.indexOf(","));
		}
		return newMoney;
	}

	public static String withoutKopeiki(double money){
		NumberFormat numForm = NumberFormat.getCurrencyInstance();
		String newMoney = numForm.format(money);
		if (newMoney.contains(",")){
			newMoney = newMoney.substring(0,newMoney.indexOf(","));
		}
		return newMoney;
	}

	public static String withKopeiki(double money){

		// Locale.US forces a dot and exactly two decimals, so 5.0 becomes "5.00".
		return String.format(Locale.US, "%.2f", money);

	}
}
