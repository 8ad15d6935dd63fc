/*
 * Robolectric tests of where SplashActivity leads. On a first run it opens the three-page welcome
 * tour, and once the first_time preference holds "1" it leads to the main menu.
 */
package ru.rennezo.beat24;

import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;

import static org.junit.Assert.assertEquals;

@RunWith(AppRunner.class)
public class SplashActivityTest {

    @Test
    public void firstRunShowsTheWelcomeTourWithThreePages() {
        AppHost host = new AppHost().launch(SplashActivity.class);
        // Gives the splash 0.3 s to hand over to the next screen.
        host.waitFor(0.3);
        assertEquals(ru.rennezo.beat24.firstdownload.MainActivity.class, host.top().getClass());
        ViewPager pager = (ViewPager) host.find("pager");
        assertEquals(3, pager.getAdapter().getCount());
    }

    @Test
    public void onceFirstTimeIsSetTheSplashLeadsToTheMainMenu() {
        // commit() writes synchronously, so the flag is stored before the splash reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("first_time", 0).edit().putString("val", "1").commit();
        AppHost host = new AppHost().launch(SplashActivity.class);
        host.waitFor(0.3);
        assertEquals(MainMenuActivity.class, host.screens().get(0));
    }
}
