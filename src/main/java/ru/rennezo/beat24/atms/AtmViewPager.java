/*
 * A ViewPager subclass with no added behavior, built from code or from XML attributes.
 */
package ru.rennezo.beat24.atms;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AtmViewPager extends ViewPager {

	public AtmViewPager(Context context) {
		super(context);
	}

	public AtmViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
