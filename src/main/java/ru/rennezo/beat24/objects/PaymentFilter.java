/*
 * Payment status filter flags. Each is a distinct single bit from 0x0001 to 0x0400, so several can
 * be combined with OR and tested with AND. For example, NEW | SEND is 0x0005.
 */
package ru.rennezo.beat24.objects;

public class PaymentFilter {

    public static final int NEW = 0x0001;
    public static final int IMPORTED = 0x0002;
    public static final int SEND = 0x0004;
    public static final int FOR_SEND = 0x0008;
    public static final int END = 0x0010;
    public static final int DELETE = 0x0020;
    public static final int FOR_SEND_ABS = 0x0040;
    public static final int CANCEL = 0x0080;
    public static final int FOR_CANCEL = 0x0100;
    public static final int DECLINE = 0x0200;
    public static final int FOR_DECLINE = 0x0400;

}
