package ru.rennezo.beat24.atms;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

import ru.rennezo.beat24.atms.distance.AtmsListFragment;
import ru.rennezo.beat24.atms.map.AtmMapFragment;
import ru.rennezo.beat24.atms.metro.AtmsMetroListFragment;

public class AtmsPagerAdapter extends FragmentPagerAdapter {
	public static final int DISTANCE = 0;
	public static final int MAP = 1;
	public static final int METRO = 2;

	/**
	 * The fragments are created once and getItem always returns these same instances, so
	 * AtmActivity can cast them and call them directly. After the activity is recreated, the pager
	 * shows the fragments the FragmentManager kept, and instantiateItem puts them here in place of
	 * the new ones. The order must match DISTANCE, MAP and METRO.
	 */
	ArrayList<Fragment> fragments = new ArrayList<>();
	FragmentManager fm;

	public AtmsPagerAdapter(FragmentManager fm) {
		super(fm);
		this.fm = fm;
		fragments.add(new AtmsListFragment());
		fragments.add(new AtmMapFragment());
		fragments.add(new AtmsMetroListFragment());
	}

	@Override
	public Fragment getItem(int position) {
		return fragments.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Fragment fragment = (Fragment) super.instantiateItem(container, position);
		fragments.set(position, fragment);
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Any position other than DISTANCE, MAP and METRO gets an empty title.
		String title = "";
		switch (position) {
		case DISTANCE:
			title = "Ближайшие";
			break;
		case MAP:
			title = "На карте";
			break;
		case METRO:
			title = "Метро";
			break;
		default:
			break;
		}
		return title;
	}

	@Override
	public int getCount() {
		return fragments.size();
	}
}
