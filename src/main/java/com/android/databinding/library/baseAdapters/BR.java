/*
 * Integer ids for bindable properties, numbered from zero: _all takes 0 and the eight named
 * properties take 1 to 8 in alphabetical order.
 */
package com.android.databinding.library.baseAdapters;

/**
 * IDs of the data binding properties.
 */
public class BR {
    public static final int _all = 0;

    public static final int answersCount = 1;
    public static final int avatar = 2;
    public static final int dateUpdated = 3;
    public static final int hasUnread = 4;
    public static final int lastMessageText = 5;
    public static final int theme = 6;
    public static final int title = 7;
    public static final int unreadMessagesCount = 8;
}
