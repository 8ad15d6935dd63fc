package ru.rennezo.beat24.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stub server's calls for my tariff and push messages.
 * <ul>
 * <li>GET User/GetCurrentPackage (digest): the client's "Tariff" of seed-tariff.json,
 * {package{Title, MonthlyFee}, fee, managers{Assistant, Accountant, Lawyer: {Name, LastName}}}; a manager
 * left out of the seed is left out of the answer.</li>
 * <li>GET or POST stub/push?ThemeId&amp;Text[&amp;Login=demo][&amp;Author] (no auth): a push to the device the
 * client registered with User/RegisterDevice; see {@link #push}.</li>
 * </ul>
 * Pushes wait by device token until that device's GCM takes them ({@link #takePushes}); under Robolectric the
 * host hands them to the app as the GCM stand-in's broadcast.
 */
public final class Tariff {

    /** Pushes not yet delivered: the token they go to, and the message's extras. */
    private static final List<Object[]> OUTBOX = new ArrayList<Object[]>();

    private Tariff() {
    }

    static void register() {
        synchronized (StubServer.LOCK) {
            OUTBOX.clear();
        }
        StubServer.api("User/GetCurrentPackage", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                return StubServer.ok(call.client.getAsJsonObject("Tariff"));
            }
        });
        StubServer.open("stub/push", new StubServer.RawHandler() {
            @Override
            public void handle(StubServer.Call call) throws Exception {
                String login = call.param("Login") != null ? call.param("Login") : "demo";
                boolean sent = push(login, StubServer.intParam(call, "ThemeId", -1), call.param("Text"), call.param("Author"));
                call.replyJson(200, sent ? StubServer.ok(null) : StubServer.fail("No device registered"));
            }
        });
    }

    /**
     * A message from bank staff in a theme, pushed to the device the client registered: it is stored in the
     * theme first, as {@link Chat#staffReply} stores one, from the manager of the tariff named by author (by
     * default the client's assistant). The push has extras "message", "author" and "theme" (the theme's Id as
     * a decimal string), as the app's GcmService reads them. False when the client has no device registered.
     */
    public static boolean push(String login, int themeId, String message, String author) {
        synchronized (StubServer.LOCK) {
            String token = StubServer.deviceToken(login);
            if (token == null) {
                return false;
            }
            String role = "Assistant";
            for (Map.Entry<String, JsonElement> manager : StubServer.client(login).getAsJsonObject("Tariff")
                    .getAsJsonObject("managers").entrySet()) {
                JsonObject m = manager.getValue().getAsJsonObject();
                String name = m.get("Name").getAsString() + " " + m.get("LastName").getAsString();
                if (author == null ? manager.getKey().equals(role) : name.equals(author)) {
                    role = manager.getKey();
                    author = name;
                }
            }
            Chat.staffReply(login, themeId, message, role);
            Map<String, String> extras = new LinkedHashMap<String, String>();
            extras.put("message", message);
            extras.put("author", author);
            extras.put("theme", String.valueOf(themeId));
            OUTBOX.add(new Object[]{token, extras});
            StubServer.log("push to " + token + ": " + extras);
            return true;
        }
    }

    /** Takes the pushes waiting for this device token (none for null), the oldest first. */
    @SuppressWarnings("unchecked")
    public static List<Map<String, String>> takePushes(String token) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        synchronized (StubServer.LOCK) {
            for (int i = 0; i < OUTBOX.size(); i++) {
                if (OUTBOX.get(i)[0].equals(token)) {
                    out.add((Map<String, String>) OUTBOX.remove(i--)[1]);
                }
            }
        }
        return out;
    }
}
