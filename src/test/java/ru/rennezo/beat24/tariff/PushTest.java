/*
 * Sends pushes from the stub server with Tariff.push and follows them into the app's
 * notifications. push returns true when demo has a registered device, and settle lets the delivery
 * run before notifications() is read.
 */
package ru.rennezo.beat24.tariff;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import ru.rennezo.beat24.chat.ChatActivity;
import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.stubserver.Tariff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Pushes from the stub server through the GCM stand-in to the app's notification. */
@RunWith(AppRunner.class)
public class PushTest {

    @Test
    public void aPushShowsANotificationThatOpensItsChat() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        assertTrue(Tariff.push("demo", 1, "Выписка готова", null));
        host.settle();
        // A notification reads as the sender's name, a colon and the pushed text.
        assertEquals(Collections.singletonList("Анна Смирнова: Выписка готова"), host.notifications());
        host.tapNotification();
        assertEquals(ChatActivity.class, host.top().getClass());
        // Tapping the notification opens the chat whose Id was pushed, 1, and removes the
        // notification.
        assertEquals(1, host.top().getIntent().getIntExtra("Id", 0));
        assertTrue(host.notifications().isEmpty());
    }

    @Test
    public void afterAnUpdateTheAppRegistersAgainAndPushesStillArrive() {
        AppHost host = new AppHost().logIn("demo", "demo123", "1234");
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // Raising versionCode and broadcasting MY_PACKAGE_REPLACED to the package imitates an
        // update. After it, the app must register its device again for the next push to arrive.
        info.versionCode++;
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        host.settle();
        assertTrue(Tariff.push("demo", 1, "Выписка готова", null));
        host.settle();
        assertEquals(1, host.notifications().size());
    }
}
