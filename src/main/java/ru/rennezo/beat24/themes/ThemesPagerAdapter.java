/*
 * Supplies the two tabs of the theme pager: current themes and history. Both page fragments are
 * created once in the constructor and kept in a list, so getItem returns the same instances and
 * the hosting activity can reach them by index. CURRENT and HISTORY name positions 0 and 1 when
 * tab titles are chosen.
 */
package ru.rennezo.beat24.themes;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

import ru.rennezo.beat24.themes.current.ThemesFragment;
import ru.rennezo.beat24.themes.history.ThemesHistoryFragment;

public class ThemesPagerAdapter extends FragmentPagerAdapter {
    public static final int CURRENT = 0;
    public static final int HISTORY = 1;

    ArrayList<Fragment> fragments;
    FragmentManager fm;

    public ThemesPagerAdapter(FragmentManager fm) {
        super(fm);
        fragments = new ArrayList<>();
        this.fm = fm;
        fragments.add(new ThemesFragment());
        fragments.add(new ThemesHistoryFragment());
    }

    @Override
    public Fragment getItem(int i) {
        return fragments.get(i);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String title = "";
        switch (position) {
            case CURRENT:
                title = "Текущие";
                break;
            case HISTORY:
                title = "История";
                break;
        }
        // Any position other than CURRENT or HISTORY gets an empty title.
        return title;
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
