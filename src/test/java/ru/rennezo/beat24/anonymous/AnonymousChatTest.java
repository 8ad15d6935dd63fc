/*
 * Robolectric tests of the anonymous chat opened from the welcome tour. They cover the paged
 * history, attachments, live staff replies, document download and opening, and picks or server
 * replies the chat must survive. openChat sets the Android id before launch, and each test uses
 * its own id so that histories kept on the stub server do not mix.
 */
package ru.rennezo.beat24.anonymous;

import android.graphics.Bitmap;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import ru.rennezo.beat24.SplashActivity;
import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.objects.Message;
import ru.rennezo.beat24.stubserver.Anonymous;
import ru.rennezo.beat24.stubserver.StubServer;
import ru.rennezo.beat24.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class AnonymousChatTest {

    /** A first run on the phone with this Android id: the welcome tour's Задать вопрос. */
    private static AppHost openChat(String device) {
        AppHost host = new AppHost();
        // The Android id must be set before launch so the chat identifies this device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, device);
        host.launch(SplashActivity.class);
        host.click("buttonAskQuestion");
        return host;
    }

    @Test
    public void theDevicesHistoryShowsItsLastPageAndTheOlderOneAtTheTopAlsoAfterTheGallery() {
        AppHost host = openChat(AppHost.DEVICE_ID);
        ListView list = (ListView) host.find("list");
        // The last item of the list is the newest message of the device's history.
        assertEquals("Отлично, оставлю заявку.", ((Message) list.getAdapter().getItem(list.getAdapter().getCount() - 1)).text);

        // Going to the gallery, then home and back, must leave the history in place.
        host.click("buttonAtttachment");
        host.home();
        host.open();
        list.setSelection(0); // the older page (it may already have loaded while the list settled)
        host.waitFor(0.5);
        // The expected count is fifteen, with the oldest expected message at position 1.
        assertEquals(1 + 14, list.getAdapter().getCount());
        assertEquals("Здравствуйте! Хочу открыть расчётный счёт для ООО. Что для этого нужно?", ((Message) list.getAdapter().getItem(1)).text);
    }

    @Test
    public void aMessageWithTwoImagesIsUploadedStoredAndShown() throws Exception {
        AppHost host = openChat("c0ffee0000000002");
        host.click("buttonAtttachment");
        // A pick with no file adds nothing, so the two later picks leave exactly two previews.
        host.pick(null);
        host.click("buttonAtttachment");
        host.pick(jpeg(host, "one.jpg"));
        host.click("buttonAtttachment");
        host.pick(jpeg(host, "two.jpg"));
        assertEquals(2, ((ViewGroup) host.find("LinearLayoutAddContent")).getChildCount());

        host.type("editTextMessage", "Счёт на оплату и договор");
        host.click("buttonSend");
        host.waitFor(1);
        // Reads the first message stored for this device on the stub server.
        JsonObject stored = JsonParser.parseString(Anonymous.history("c0ffee0000000002")).getAsJsonArray().get(0).getAsJsonObject();
        assertEquals("Счёт на оплату и договор", stored.get("Text").getAsString());
        assertEquals(2, stored.getAsJsonArray("Files").size());
        assertTrue(host.texts().contains("Счёт на оплату и договор"));
    }

    @Test
    public void aStaffReplyIsShownLive() throws Exception {
        AppHost host = openChat("c0ffee0000000003");
        // Opening and closing the stream sends a GET to the stub server, which delivers a staff
        // reply to this device.
        new URL(StubServer.baseUrl() + "stub/staff-reply?Device=c0ffee0000000003&Text="
                + URLEncoder.encode("Заявку приняли, менеджер позвонит сегодня.", "UTF-8")).openStream().close();
        host.waitFor(1);
        assertTrue(host.texts().contains("Заявку приняли, менеджер позвонит сегодня."));
    }

    @Test
    public void aDocumentFromTheBankIsDownloadedThenOpenedFromTheDevice() throws Exception {
        // the phone has a PDF viewer (a file nothing opens is only reported, its folder shown if an app can)
        android.content.ComponentName viewer = new android.content.ComponentName("org.example.pdfviewer", "org.example.pdfviewer.ViewerActivity");
        android.content.IntentFilter pdf = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        // Registers a PDF viewer in the shadow package manager so that a VIEW intent for a PDF
        // resolves to it.
        pdf.addDataType("application/pdf");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(viewer, pdf);
        AppHost host = openChat(AppHost.DEVICE_ID);
        ListView list = (ListView) host.find("list");
        // The search starts at 1 and keeps the last match. at stays 0 if message 9007 is not
        // found.
        int at = 0; // message 9007 with tarify.pdf, wherever the older page, if it loaded while the list settled, put it
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            if (((Message) list.getAdapter().getItem(i)).id == 9007) at = i;
        list.setSelection(at);
        host.waitFor(0.2);
        // Child views are indexed from the first visible row, not from the adapter start.
        View row = list.getChildAt(at - list.getFirstVisiblePosition());
        View document = ((ViewGroup) row.findViewById(host.id("chat_item_files_grid"))).getChildAt(0);
        document.performClick();
        host.waitFor(1);
        File downloaded = new File(FileUtils.getDownloadDirectoryFile(), "a1/tarify.pdf");
        // ISO-8859-1 maps each byte to one character, so the file's header compares directly with
        // "%PDF".
        assertTrue(new String(Files.readAllBytes(downloaded.toPath()), "ISO-8859-1").startsWith("%PDF"));

        // A second tap on the downloaded document hands out exactly one VIEW intent.
        int handedOut = host.external().size();
        document.performClick();
        host.waitFor(0.2);
        assertEquals(handedOut + 1, host.external().size());
        assertTrue(host.external().get(handedOut).contains("act=android.intent.action.VIEW"));
    }

    @Test
    public void aPickThatIsNoImageOrCannotBeReadLeavesSendingOn() throws Exception {
        AppHost host = openChat("c0ffee0000000004");
        File note = new File(host.top().getCacheDir(), "note.txt");
        Files.write(note.toPath(), "not a picture".getBytes("UTF-8"));
        host.click("buttonAtttachment");
        // A text file is not an image. Below, a file that does not exist cannot be read. Send must
        // stay enabled after each.
        host.pick(note);
        host.waitFor(1);
        assertTrue(host.find("buttonSend").isEnabled());
        host.click("buttonAtttachment");
        host.pick(new File(host.top().getCacheDir(), "gone.jpg"));
        host.waitFor(1);
        assertTrue(host.find("buttonSend").isEnabled());
    }

    @Test
    public void aHistoryPageThatIsNoJsonLeavesTheChatOpen() throws Exception {
        final java.util.List<Throwable> crashes = new java.util.ArrayList<>();
        Thread.UncaughtExceptionHandler was = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions are collected instead of ending the test run, and the previous
        // handler is restored in the finally block.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        try {
            StubServer.start(StubServer.port());
            // The history request gets a 502 with an HTML body instead of JSON.
            StubServer.open("anonymousmessages/getmessages", new StubServer.RawHandler() {
                @Override
                public void handle(StubServer.Call call) throws Exception {
                    call.reply(502, "text/html", "<html><body>Bad Gateway</body></html>".getBytes("UTF-8"));
                }
            });
            AppHost host = openChat("c0ffee0000000005");
            host.waitFor(1);
            // No exception may escape, and the chat screen must stay on top.
            assertEquals("[]", crashes.toString());
            assertEquals(ru.rennezo.beat24.firstdownload.FirstChatLazyActivity.class, host.top().getClass());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(was);
            // The stub server is stopped even if an assertion fails.
            StubServer.stop();
        }
    }

    /**
     * Writes a 16x16 bitmap to the cache directory as a JPEG at quality 90, giving a small
     * readable image to pick.
     */
    private static File jpeg(AppHost host, String name) throws Exception {
        File file = new File(host.top().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
