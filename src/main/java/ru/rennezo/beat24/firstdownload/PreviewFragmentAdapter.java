/*
 * Feeds the welcome pager three tour pages, pairing CONTENT[i] as the title with CONTENT_VAL[i] as
 * the body text, plus the i-th background from PreviewFragment.
 */
package ru.rennezo.beat24.firstdownload;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.log.LOG;

class PreviewFragmentAdapter extends FragmentPagerAdapter {
	
	
	protected static final int[] CONTENT = new int[] { R.string.text1, R.string.text2, R.string.text5 };
	protected static final int[] CONTENT_VAL = new int[] { R.string.text3, R.string.text7, R.string.text4 };
	/**
	 * The page count comes from CONTENT, so CONTENT_VAL and PreviewFragment.CONTENT_IMG must have
	 * at least as many entries.
	 */
	private int mCount = CONTENT.length;

	public PreviewFragmentAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {

		// Runs whenever the pager creates the fragment for the third page, not on each visit to
		// it.
		if (position == 2) {
			MainApplication.mixpanel.track("Свайп по туру", null);
			LOG.d("Свайп по туру", "Свайп по туру");
		}

		return PreviewFragment.newInstance(CONTENT[position], CONTENT_VAL[position], position);
	}

	@Override
	public int getCount() {
		return mCount;
	}
}
