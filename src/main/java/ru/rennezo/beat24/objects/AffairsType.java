/*
 * Lists the kinds of feed item, each with an integer code, and maps a type name from the server to
 * a constant.
 */
package ru.rennezo.beat24.objects;

/**
 * Тип новости в ленте
 */

public enum AffairsType {

    Theme (1),
    Goal (2),
    Payment (3),
    Notification (4),
    Message (5),
    Document(6),
    Currency(7),
    CurrencyPaymentMail (8),
    CurrencyPayment (9),
    Undefined (10),
    Svo (11);

    /**
     * Set from the number beside each constant, from Theme 1 to Svo 11.
     */
    private int statusCode;

    private AffairsType(int statusCode) {
        this.statusCode = statusCode;
    }

    /** Преобразовать код (String) в объект типа AffairsType */
    static public AffairsType fromStringToEnum(String code) {
            // Each check ignores case but needs the whole string, so "currencypayment" gives
            // CurrencyPayment, never CurrencyPaymentMail, whatever the order of checks. A null
            // code matches nothing and yields Undefined.
            if  ("Theme".equalsIgnoreCase(code)) {
                return Theme;
            } else if ("Goal".equalsIgnoreCase(code)) {
                return Goal;
            } else if ("Payment".equalsIgnoreCase(code)) {
                return Payment;
            } else if ("Notification".equalsIgnoreCase(code)) {
                return Notification;
            } else if ("Message".equalsIgnoreCase(code)) {
                return Message;
            } else if ("Document".equalsIgnoreCase(code)) {
                return Document;
            } else if ("Currency".equalsIgnoreCase(code)) {
                return Currency;
            } else if ("CurrencyPayment".equalsIgnoreCase(code)) {
                return CurrencyPayment;
            } else if ("CurrencyPaymentMail".equalsIgnoreCase(code)) {
                return CurrencyPaymentMail;
            } else if ("Svo".equalsIgnoreCase(code)) {
                return Svo;
            } else {
                // тип, неизвестный приложению
                return Undefined;
            }
        }
    }
