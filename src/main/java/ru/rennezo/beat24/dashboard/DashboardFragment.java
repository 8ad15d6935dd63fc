/*
 * Shows the dashboard as tabs: pages come from PagerFragmentAdapter, and a TabPageIndicator draws
 * the tab strip above them. This fragment listens for page changes, sends an analytics event for
 * the first two tabs and sets the screen orientation once a swipe ends. The pager field is set in
 * onCreateView and is read later by the scroll callback.
 */
package ru.rennezo.beat24.dashboard;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.TabPageIndicator;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.core.CoreFragment;
import ru.rennezo.beat24.log.EMP;

public class DashboardFragment extends CoreFragment implements ViewPager.OnPageChangeListener {
	ViewPager pager;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.fragment_dashboard, container, false);

		pager = (ViewPager) v.findViewById(R.id.dashboard_pager);
		// The pages are fragments nested in this one, so they use the child fragment manager.
		pager.setAdapter(new PagerFragmentAdapter(getChildFragmentManager()));
		// Up to three pages on each side of the current one stay alive, so their fragments are not
		// rebuilt on every tab switch.
		pager.setOffscreenPageLimit(3);

		final TabPageIndicator indicator = (TabPageIndicator) v.findViewById(R.id.indicator);
		indicator.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
		indicator.setViewPager(pager);
		// The listener goes on the indicator because the indicator makes itself the pager's
		// listener and passes the callbacks on.
		indicator.setOnPageChangeListener(this);

		return v;
	}

	@Override
	public void onPageSelected(final int position) {
		EMP.d(this, "onPageSelected(" + position + ");");
		// Any position above 1 is only logged and sends no event.
		if (position == 0)
			trackEvent(Events.MAIN_AFFAIRS_TAB);
		else if (position == 1)
			trackEvent(Events.MAIN_CASH_FLOW_TAB);
	}

	@Override
	public void onPageScrollStateChanged(final int state) {
		// Waiting for SCROLL_STATE_IDLE means the orientation changes only after a swipe settles,
		// not partway through a drag.
		EMP.d(this, "onPageScrollStateChanged(" + state + ");");
		// First tab is locked to portrait, the others follow the user's preference
		if (state == ViewPager.SCROLL_STATE_IDLE)
			getActivity().setRequestedOrientation(pager.getCurrentItem() == 0 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT :
					ActivityInfo.SCREEN_ORIENTATION_USER);
	}

	@Override
	public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
	}
}
