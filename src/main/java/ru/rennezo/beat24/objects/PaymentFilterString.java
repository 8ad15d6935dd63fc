/*
 * String names for the same statuses as PaymentFilter's bit flags, one per flag in the same order.
 * DRAFT is the extra entry and has no bit counterpart.
 */
package ru.rennezo.beat24.objects;

public class PaymentFilterString {

    public static final String NEW = "new";
    public static final String IMPORTED = "imported";
    public static final String SEND = "send";
    public static final String FOR_SEND = "for_send";
    public static final String END = "end";
    public static final String DELETE = "delete";
    public static final String FOR_SEND_ABS = "for_send_abs";
    public static final String CANCEL = "cancel";
    public static final String FOR_CANCEL = "for_cancel";
    public static final String DECLINE = "decline";
    public static final String FOR_DECLINE = "for_decline";
    public static final String DRAFT = "draft";
}
