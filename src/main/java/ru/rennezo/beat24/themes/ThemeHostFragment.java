/*
 * Hosts a tab pager of theme lists and a button that opens a chat for a new theme. onCreateView
 * builds a ThemesPagerAdapter on the child fragment manager, attaches it to the pager and binds
 * the tab indicator to the same pager. The adapter is kept in a public field so the hosting
 * activity can reach its page fragments.
 */
package ru.rennezo.beat24.themes;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.viewpagerindicator.TabPageIndicator;

import ru.rennezo.beat24.MainApplication;
import ru.rennezo.beat24.R;
import ru.rennezo.beat24.analytics.Events;
import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.core.CoreFragment;

public class ThemeHostFragment extends CoreFragment implements View.OnClickListener {
    public ViewPager pager;
    public ThemesPagerAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.themes_host_fragment, container, false);

        // The child fragment manager makes the page fragments belong to this fragment rather than
        // to the activity.
        adapter = new ThemesPagerAdapter(getChildFragmentManager());

        pager = (ViewPager) view.findViewById(R.id.theme_pager);
        // A limit of 3 is more than the two pages the adapter holds, so both page fragments stay
        // alive while tabs are switched.
        pager.setOffscreenPageLimit(3);
        pager.setAdapter(adapter);

        TabPageIndicator tabIndicator = (TabPageIndicator) view.findViewById(R.id.theme_indicator);
        // The indicator reads its tab titles through the pager's adapter, so it is bound only
        // after setAdapter.
        tabIndicator.setViewPager(pager);

        view.findViewById(R.id.themes_new_chat).setOnClickListener(this);

        return view;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.themes_new_chat:
                // The event is logged twice: once through trackEvent and once directly to the
                // Mixpanel client.
                trackEvent(Events.CHAT_NEW_THEME);
                MainApplication.mixpanel.track("создание нового сообщения // «Задачи и вопросы»", null);
                // -1 under "Id" (an int, as the other callers send it) means a new theme.
                startActivity(new Intent(getActivity(), ChatActivity.class).putExtra("Id", -1));
                break;
        }

    }

}
