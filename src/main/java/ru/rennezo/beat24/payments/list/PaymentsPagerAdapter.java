/*
 * Backs a two-page pager with a fixed pair of PaymentsListFragment tabs, current at index 0 and
 * history at index 1, titled by their TYPE strings. The fragments are created up front and swapped
 * for restored ones in instantiateItem, so setSearchWord reaches the fragments actually on screen.
 */
package ru.rennezo.beat24.payments.list;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

public class PaymentsPagerAdapter extends FragmentPagerAdapter
{
    /**
     * Index 0 holds CURRENT and index 1 holds HISTORY; getPageTitle relies on that order.
     */
    private PaymentsListFragment[] paymentsListFragments = new PaymentsListFragment[2];

    public PaymentsPagerAdapter(FragmentManager fm)
    {
        super(fm);
        paymentsListFragments[0] = PaymentsListFragment.getInstance(PaymentsListFragment.TYPE.CURRENT);
        paymentsListFragments[1] = PaymentsListFragment.getInstance(PaymentsListFragment.TYPE.HISTORY);
    }

    @Override
    public Fragment getItem(int position)
    {
        return paymentsListFragments[position];
    }

    /**
     * After recreation the fragment manager brings back the pages' fragments instead of calling
     * getItem, so the array takes the fragment that is really shown.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        paymentsListFragments[position] = (PaymentsListFragment) super.instantiateItem(container, position);
        return paymentsListFragments[position];
    }

    @Override
    public int getCount()
    {
        return paymentsListFragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        // Any position other than 0 gets the HISTORY title.
        return position == 0 ? PaymentsListFragment.TYPE.CURRENT.toString() : PaymentsListFragment.TYPE.HISTORY.toString();
    }

    /**
     * Both tabs reload with the word; each fragment must already have built its view.
     */
    public void setSearchWord(String searchWord)
    {
        for (int i = 0; i < paymentsListFragments.length; i++) {
            paymentsListFragments[i].setSearchWord(searchWord);
        }
    }
}
