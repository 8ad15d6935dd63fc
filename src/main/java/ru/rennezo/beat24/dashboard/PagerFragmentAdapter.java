/*
 * Supplies two pages for a FragmentPagerAdapter: position 0 builds a FinanceContainerFragment
 * titled "Дела", and position 1 builds a CashFlowFragment titled "Денежный поток". Any other
 * position gets null and an empty title.
 */
package ru.rennezo.beat24.dashboard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ru.rennezo.beat24.dashboard.cashflow.CashFlowFragment;

public class PagerFragmentAdapter extends FragmentPagerAdapter {
    FragmentManager fm;
    public PagerFragmentAdapter(FragmentManager fm) {
        super(fm);
        this.fm = fm;
    }

    @Override
    public Fragment getItem(int pos) {
        // FragmentPagerAdapter calls getItem only when no fragment for that position exists yet in
        // the manager.
        Fragment f = null;
        switch(pos)
        {
            case 0:
                f = new FinanceContainerFragment();
                break;
            case 1:
                f = new CashFlowFragment();
                break;
            default:
                break;
        }
        return f;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        switch(position)
        {
            case 0:
                title = "Дела";
                break;
            case 1:
                title = "Денежный поток";
                break;
            default:
                break;
        }
        return title;
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of cases handled in getItem and getPageTitle.
        return 2;
    }
}
