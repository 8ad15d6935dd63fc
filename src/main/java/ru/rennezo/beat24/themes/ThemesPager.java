/*
 * A plain ViewPager subclass with only the two standard constructors and no behaviour of its own.
 */
package ru.rennezo.beat24.themes;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class ThemesPager extends ViewPager {
    public ThemesPager(Context context) {
        super(context);
    }

    public ThemesPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
