/*
 * Robolectric tests that drive the app through AppHost and check two things: the tariff screen,
 * reached as drawer row 3, and the plus overlay, reached through drawer row 0 and the
 * action_question menu item. Each test puts a freshly logged-in AppHost in the shared host field
 * before using it. Data comes from StubServer. One test edits the server's client JSON and
 * restores it in a finally block, and another stops the server after logging in.
 */
package ru.rennezo.beat24.tariff;

import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import ru.rennezo.beat24.MainMenuActivity;
import ru.rennezo.beat24.PlustButtonActivity;
import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.payments.create.NewPaymentFragment;
import ru.rennezo.beat24.payments.repeatpayment.RepeatPaymentActivity;
import ru.rennezo.beat24.stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** My tariff from the drawer (seed-tariff.json) and the plus overlay. */
@RunWith(AppRunner.class)
public class TariffTest {

    private AppHost host;

    /**
     * Each call replaces host with a new logged-in session, then picks row 3 on the screen that
     * logIn leaves showing.
     */
    private void openTariff() {
        host = new AppHost().logIn("demo", "demo123", "1234");
        host.row("list_drawer", 3);
    }

    @Test
    public void myTariffShowsThePackageTheFeeAndTheManagersAndLeadsToTheChatAndThePlusMenu() {
        openTariff();
        assertTrue(host.texts().containsAll(Arrays.asList("Бизнес Старт", "1490 \u20bd/месяц",
                "Анна Смирнова", "Ольга Кузнецова", "Дмитрий Волков")));
        host.click("textView2");
        assertEquals(ChatActivity.class, host.top().getClass());
        // getIntExtra falls back to 0 here, so a chat started without an Id extra fails this check
        // and only an explicit -1 passes.
        assertEquals(-1, host.top().getIntent().getIntExtra("Id", 0));
        host.back();
        host.click("fab");
        // The payment dialog is found on the top activity by a tag equal to NewPaymentFragment's
        // class name.
        assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager()
                .findFragmentByTag(NewPaymentFragment.class.getName()) instanceof DialogFragment);
    }

    @Test
    public void aManagerLeftOutHidesOnlyItsOwnRow() {
        // The test only means something if edits to this JSON reach the next tariff load. The
        // finally block re-adds both entries even when an assertion fails, so later tests get them
        // back.
        JsonObject managers = StubServer.client("demo").getAsJsonObject("Tariff").getAsJsonObject("managers");
        JsonElement assistant = managers.remove("Assistant");
        JsonElement lawyer = managers.remove("Lawyer");
        try {
            openTariff();
            assertTrue(host.texts().contains("Ольга Кузнецова"));
            assertFalse(host.texts().contains("Дмитрий Волков"));
        } finally {
            managers.add("Assistant", assistant);
            managers.add("Lawyer", lawyer);
        }
    }

    @Test
    public void aTariffThatCannotBeLoadedStopsTheLoaderAndSaysSo() {
        host = new AppHost().logIn("demo", "demo123", "1234");
        StubServer.stop(); // the bank cannot be reached
        // Stopping the server only after logIn lets the login succeed and makes the tariff load
        // the request that fails.
        host.row("list_drawer", 3);
        assertEquals(View.GONE, host.find("imageView").getVisibility());
        assertEquals("Не удалось загрузить тариф", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePlusOverlayRepeatsAPaymentAsksAQuestionAndCloses() {
        host = new AppHost().logIn("demo", "demo123", "1234");
        plus("button");
        assertEquals(RepeatPaymentActivity.class, host.top().getClass());
        host.back();
        plus("button2");
        assertEquals(ChatActivity.class, host.top().getClass());
        assertEquals(-1, host.top().getIntent().getIntExtra("Id", 0));
        host.back();
        plus("imageButton");
        // Each screen opened earlier was closed with back(), so after the close button only the
        // main menu may remain.
        assertEquals(Collections.<Class<?>>singletonList(MainMenuActivity.class), host.screens());
    }

    /** The chat with the bank's "Добавить" opens the overlay; then this button. */
    private void plus(String button) {
        host.row("list_drawer", 0);
        host.menu("action_question");
        assertEquals(PlustButtonActivity.class, host.top().getClass());
        host.click(button);
    }
}
