/*
 * Drives the bank chat against StubServer as the demo user. Each test starts on the themes screen
 * reached from drawer row 0, and the @After stop takes the server back to its seed. The tests
 * cover theme tabs and search, paging of a theme's messages, a new theme with attachments, live
 * staff replies with unread counts, closing, reopening and rating, the drawer badge, and
 * downloading an attachment. Helpers read both sides: titles, themeRow and messages walk the app's
 * adapters and skip loading rows, serverThemes and serverTheme parse the server's JSON, and
 * unreadTotal asserts that the two sides' unread counts agree before returning one.
 */
package ru.rennezo.beat24.chat;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.rennezo.beat24.R;
import ru.rennezo.beat24.host.AppHost;
import ru.rennezo.beat24.host.AppRunner;
import ru.rennezo.beat24.objects.Message;
import ru.rennezo.beat24.objects.Theme;
import ru.rennezo.beat24.provider.Contract;
import ru.rennezo.beat24.stubserver.Chat;
import ru.rennezo.beat24.stubserver.StubServer;
import ru.rennezo.beat24.themes.ThemeHostFragment;
import ru.rennezo.beat24.themes.ThemesListCursorAdapter;
import ru.rennezo.beat24.utils.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(AppRunner.class)
public class ChatTest {

    private AppHost host;

    /** Logged in, the drawer's «Чат с банком». */
    @Before
    public void openThemes() {
        host = new AppHost().logIn("demo", "demo123", "1234");
        host.row("list_drawer", 0);
        host.waitFor(1);
    }

    /** Each test starts from the seed. */
    @After
    public void resetServer() {
        StubServer.stop();
    }

    @Test
    public void theSeedsThemesShowInTheirTabsAndTheTabsSearchFindsThem() {
        // Tab 0 shows the seed's current themes in this order.
        assertEquals("[Выписка за квартал, Зарплатный проект, Лимит по карте]", titles(0).toString());
        ((SearchView) tab(0).findViewById(R.id.themes_searchView)).setQuery("зарплат", false);
        host.waitFor(2);
        assertEquals("[Зарплатный проект]", titles(0).toString());

        themesHost().pager.setCurrentItem(1); // the tab «История»
        host.waitFor(1);
        assertEquals("[Комиссия за перевод, Смена юридического адреса, Интернет-эквайринг]", titles(1).toString());
    }

    @Test
    public void aThemeOpensWithItsLastPageAndLoadsTheOlderOne() {
        openTheme(1);
        assertEquals(ChatActivity.class, host.top().getClass());
        // On opening, the list ends with the newest message of theme 1's last page.
        assertEquals("Выписку за третий квартал отправили вам на почту.", messages().get(messages().size() - 1).text);

        chatFragment().getListView().setSelection(0); // up to the top: the older page (it may already have loaded while the list settled)
        host.waitFor(1);
        // Once the older page is merged in, the chat holds 13 messages, and index 0 is the theme's
        // first message.
        assertEquals(13, messages().size());
        assertEquals("Добрый день! Нужна выписка по расчётному счёту за третий квартал для налоговой.", messages().get(0).text);

        Chat.staffReply("demo", 1, "Выписка готова.", "Assistant"); // replies come while the user reads the top
        host.waitFor(1);
        Chat.staffReply("demo", 1, "Отправили её и на почту.", "Assistant");
        host.waitFor(1);
        // Two replies take the count from 13 to 15, while the first visible position stays 0, so
        // live replies do not move a reader who is at the top.
        assertEquals(15, messages().size());
        assertEquals(0, chatFragment().getListView().getFirstVisiblePosition());
    }

    @Test
    public void aNewThemeAndAMessageWithAnImageReachTheServerAndShowAsSent() throws Exception {
        host.click("themes_new_chat");
        host.type("themeEditText", "Валютный контроль");
        host.type("editTextMessage", "Какие документы нужны для импортного контракта?");
        // Sending the first message together with a title creates the theme, which then appears as
        // the last of the server's themes.
        host.click("buttonSend");
        host.waitFor(1);
        JsonArray themes = serverThemes();
        assertEquals("Валютный контроль", themes.get(themes.size() - 1).getAsJsonObject().get("Title").getAsString());

        host.click("buttonAtttachment");
        host.pick(png(host.top(), "contract.png"));
        host.click("buttonAtttachment");
        host.pick(png(host.top(), "scan.png"));
        ((GridView) host.find("chat_files_grid")).getChildAt(1).findViewById(R.id.files_remove).performClick();
        host.type("editTextMessage", "Контракт во вложении");
        host.click("buttonSend");
        host.waitFor(2);
        themes = serverThemes();
        // Messages index 1 is the theme's second message, the one carrying the attachment.
        JsonObject sent = themes.get(themes.size() - 1).getAsJsonObject().getAsJsonArray("Messages").get(1).getAsJsonObject();
        assertEquals("Контракт во вложении", sent.get("Text").getAsString());
        assertEquals(1, sent.getAsJsonArray("Files").size()); // the picture taken back stays behind, the other goes
        assertEquals("contract.png", sent.getAsJsonArray("Files").get(0).getAsJsonObject().get("Name").getAsString());
        assertEquals("image/png", sent.getAsJsonArray("Files").get(0).getAsJsonObject().get("MimeType").getAsString());
        List<Message> shown = messages();
        assertEquals(2, shown.size());
        // Both messages shown carry sent equal to 1 once the server holds them.
        assertEquals(1, shown.get(0).sent);
        assertEquals(1, shown.get(1).sent);
        assertEquals(1, shown.get(1).files.size());
    }

    @Test
    public void aStaffReplyShowsLiveWithItsUnreadCountAndReadingItMarksItRead() {
        Chat.staffReply("demo", 5, "Лимит увеличен с завтрашнего дня.", "Assistant");
        host.waitFor(1);
        View row = themeRow(5);
        // Theme 5's indicator shows its one new reply. unreadTotal both checks that the app's
        // total matches the server's and returns it, here 4.
        assertEquals("1", ((TextView) row.findViewById(R.id.theme_indicator)).getText().toString());
        assertEquals(4, unreadTotal());

        row.performClick();
        host.waitFor(1);
        assertEquals("Лимит увеличен с завтрашнего дня.", messages().get(messages().size() - 1).text);
        // Opening the theme makes the server's count for it 0, and the total goes back down to 3.
        assertEquals(0, serverTheme(5).get("UnreadMessagesCount").getAsInt());
        assertEquals(3, unreadTotal());
    }

    @Test
    public void aThemeClosedReopenedAndRatedChangesOnTheServer() {
        openTheme(2);
        host.click("buttonCloseTheme");
        host.waitFor(0.5);
        // Closing gives Resolution an object, the click on imageButton3 takes it back to null, and
        // a second close followed by imageButton stores RateUp as true.
        assertTrue(serverTheme(2).get("Resolution").isJsonObject());
        host.click("imageButton3");
        host.waitFor(0.5);
        assertTrue(serverTheme(2).get("Resolution").isJsonNull());
        host.click("buttonCloseTheme");
        host.click("imageButton");
        host.waitFor(0.5);
        assertTrue(serverTheme(2).getAsJsonObject("Resolution").get("RateUp").getAsBoolean());
    }

    @Test
    public void theThemesListFollowsReadingClosingAndReopeningATheme() {
        openTheme(1);
        host.back();
        // Going back after reading theme 1 hides its unread indicator.
        assertEquals(View.GONE, themeRow(1).findViewById(R.id.theme_indicator).getVisibility());

        openTheme(5);
        host.click("buttonCloseTheme");
        host.back();
        // A closed theme moves from tab 0 to tab 1, and after the imageButton3 click it moves
        // back.
        assertFalse(titles(0).contains("Лимит по карте"));
        assertTrue(titles(1).contains("Лимит по карте"));

        openTheme(5);
        host.click("imageButton3");
        host.back();
        assertTrue(titles(0).contains("Лимит по карте"));
        assertFalse(titles(1).contains("Лимит по карте"));
    }

    @Test
    public void theUnreadTotalIsTheBadgeOfTheDrawersChatEntry() {
        host.back(); // the main menu
        TextView badge = (TextView) ((ListView) host.find("list_drawer")).getChildAt(0).findViewById(R.id.drawer_item_badge);
        // The badge on drawer row 0 shows the unread total, 3 in the seed and 4 after one reply.
        assertEquals("3", badge.getText().toString());
        Chat.staffReply("demo", 5, "Лимит увеличен с завтрашнего дня.", "Assistant");
        host.waitFor(1);
        badge = (TextView) ((ListView) host.find("list_drawer")).getChildAt(0).findViewById(R.id.drawer_item_badge);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("4", badge.getText().toString());
    }

    @Test
    public void anAttachmentDownloadsToTheDevice() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no app on this phone opens a PDF or a folder
        openTheme(1);
        // The first click on message 1012's attachment downloads it.
        clickAttachmentOf(1012);
        host.waitFor(2);
        // A File with the same id and name lets FileUtils.getAttachmentFile give the path the
        // download wrote to.
        ru.rennezo.beat24.objects.File file = new ru.rennezo.beat24.objects.File();
        file.id = "1";
        file.name = "vypiska_3kv.pdf";
        byte[] head = new byte[5];
        try (FileInputStream in = new FileInputStream(FileUtils.getAttachmentFile(file))) {
            assertEquals(5, in.read(head));
        }
        // The first five bytes must be the PDF header, so an empty or partial write fails here.
        assertEquals("%PDF-", new String(head, "US-ASCII"));

        clickAttachmentOf(1012); // now on the device: opened, or told that nothing here opens it
        assertEquals(ChatActivity.class, host.top().getClass());
        // With checkActivities on, nothing resolves the open intent, so the chat stays on top and
        // a toast gives the message.
        assertEquals("На устройстве нет приложений для открытия данного типа файлов", ShadowToast.getTextOfLatestToast());
    }

    /** Taps the first attachment of that message, its row brought into view. */
    private void clickAttachmentOf(int messageId) {
        ListView list = chatFragment().getListView();
        ChatAdapter adapter = (ChatAdapter) chatFragment().getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // View type 2 is the loading row, which is skipped before any id is read. If several
            // positions match, the last one is selected.
            if (adapter.getItemViewType(i) != 2 && adapter.getItem(i).id == messageId) {
                list.setSelection(i); // brings its row into view, wherever the chat opened
            }
        }
        // Idling the main looper lets the list lay out the rows around the new selection before
        // its children are read.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            Object holder = list.getChildAt(i).getTag();
            // Only laid-out children are searched, matched through their ViewHolder tag, and the
            // first file cell of each matching row is clicked.
            if (holder instanceof ChatAdapter.ViewHolder && ((ChatAdapter.ViewHolder) holder).message.id == messageId) {
                ((ViewGroup) list.getChildAt(i).findViewById(R.id.chat_item_files_grid)).getChildAt(0).performClick();
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    private ThemeHostFragment themesHost() {
        // The themes host fragment sits in tariff_and_themes_container of the top activity.
        return (ThemeHostFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.tariff_and_themes_container);
    }

    private View tab(int index) {
        return themesHost().adapter.getItem(index).getView();
    }

    private List<String> titles(int tab) {
        ListView list = (ListView) tab(tab).findViewById(R.id.themes_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0) { // not the loading row
                titles.add(((Theme) list.getAdapter().getItem(i)).title);
            }
        }
        return titles;
    }

    /** The theme's row under «Текущие», else under «История». */
    private View themeRow(int id) {
        // Searches tab 0 and then tab 1, among on-screen rows only, and throws if the theme has no
        // visible row in either tab.
        for (int tab = 0; tab < 2; tab++) {
            ListView list = (ListView) tab(tab).findViewById(R.id.themes_list);
            for (int i = 0; i < list.getChildCount(); i++) {
                Object holder = list.getChildAt(i).getTag();
                if (holder instanceof ThemesListCursorAdapter.ViewHolder && ((ThemesListCursorAdapter.ViewHolder) holder).theme.id == id) {
                    return list.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no row of theme " + id);
    }

    private void openTheme(int id) {
        themeRow(id).performClick();
        // The wait lets the chat screen open before callers read it.
        host.waitFor(1);
    }

    private ListFragment chatFragment() {
        return (ListFragment) ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.chatContainer);
    }

    private List<Message> messages() {
        List<Message> messages = new ArrayList<>();
        ChatAdapter adapter = (ChatAdapter) chatFragment().getListAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) != 2) { // not the loading row
                messages.add(adapter.getItem(i));
            }
        }
        return messages;
    }

    /** The themes the server keeps for demo, with their messages. */
    private static JsonArray serverThemes() {
        // The JSON text is parsed again on each call, so every lookup sees the server's latest
        // state.
        return JsonParser.parseString(Chat.themes("demo")).getAsJsonArray();
    }

    private static JsonObject serverTheme(int id) {
        for (JsonElement theme : serverThemes()) {
            if (theme.getAsJsonObject().get("Id").getAsInt() == id) {
                return theme.getAsJsonObject();
            }
        }
        throw new AssertionError("no theme " + id + " on the server");
    }

    /** The unread total the app keeps (Unread row 0); it must match the server's. */
    private int unreadTotal() {
        Cursor cursor = host.top().getContentResolver().query(Contract.Unread.CONTENT_URI, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The app keeps its total in the UnreadNumber column of row 0, and the cursor is closed
        // before the server's counts are summed.
        int total = cursor.getInt(cursor.getColumnIndex("UnreadNumber"));
        cursor.close();
        int onServer = 0;
        for (JsonElement theme : serverThemes()) {
            onServer += theme.getAsJsonObject().get("UnreadMessagesCount").getAsInt();
        }
        assertEquals(onServer, total);
        return total;
    }

    private static File png(Activity activity, String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 32 by 32 bitmap saved as PNG gives the picker a real image file, which the
            // send then reports as image/png.
            Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
