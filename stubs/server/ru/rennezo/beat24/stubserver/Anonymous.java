package ru.rennezo.beat24.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

/**
 * The stub server's calls for the anonymous chat before log in, kept in "anonymous" of
 * seed-anonymous.json: each device's history under its device id, oldest first.
 * <ul>
 * <li>GET anonymousmessages/getmessages?Page, the device id as Authorization (no digest): Page=1 holds the
 * last PageSize messages, Page=2 those before; oldest first within a page.</li>
 * <li>anonymousMessagesHub CreateMessage(text, fileIds[] or "", localID): stored in the connection's device
 * history, pushed back to it as displayNewMessage(message, localID), Author.Role as its number.</li>
 * <li>{@link #staffReply}: bank staff answers a device (also through Chat's stub/staff-reply?Device&amp;Text).</li>
 * <li>GET anonymousfiles/{Name}: the history's attachments from the seed (a drawn PNG, a one-page PDF), served
 * to anyone: DownloadService sends an Authorization header that an anonymous client cannot sign.</li>
 * </ul>
 * Uploads go through Chat's file service (fileservice/upload, files/chat/{Id}/{Name}).
 */
public final class Anonymous {

    static final String HUB = "anonymousMessagesHub";
    private static final long MINUTE_S = 60;

    private Anonymous() {
    }

    static void register() {
        prepareSeed();

        StubServer.open("anonymousmessages/getmessages", new StubServer.RawHandler() {
            @Override
            public void handle(StubServer.Call call) throws Exception {
                String device = call.header("Authorization");
                JsonObject answer;
                synchronized (StubServer.LOCK) {
                    if (device == null || device.trim().isEmpty()) {
                        answer = StubServer.fail("No device id");
                    } else {
                        JsonArray all = messages(device);
                        int size = anonymous().get("PageSize").getAsInt();
                        int page = Math.max(1, StubServer.intParam(call, "Page", 1));
                        int to = Math.max(0, all.size() - (page - 1) * size);
                        int from = Math.max(0, to - size);
                        JsonArray list = new JsonArray();
                        for (int i = from; i < to; i++) {
                            list.add(served(call.baseUrl, all.get(i).getAsJsonObject(), false));
                        }
                        JsonObject result = new JsonObject();
                        result.add("Messages", list);
                        result.addProperty("HasMore", from > 0);
                        answer = StubServer.ok(result);
                    }
                }
                call.replyJson(200, answer);
            }
        });

        StubServer.open("anonymousfiles/", new StubServer.RawHandler() {
            @Override
            public void handle(StubServer.Call call) throws Exception {
                String name = call.path.substring("anonymousfiles/".length());
                if (name.endsWith(".pdf")) {
                    call.reply(200, "application/pdf", Chat.pdf(name).getBytes("ISO-8859-1"));
                } else {
                    call.reply(200, "image/png", Png.avatar(480, 320, name));
                }
            }
        });

        Hubs.method(HUB, "CreateMessage", new Hubs.HubMethod() {
            @Override
            public Object call(Hubs.Invocation invocation) {
                JsonObject message = new JsonObject();
                message.add("Text", invocation.arg(0));
                JsonArray files = new JsonArray();
                JsonElement ids = invocation.arg(1);
                if (ids != null && ids.isJsonArray()) {
                    for (JsonElement id : ids.getAsJsonArray()) {
                        JsonObject file = id.isJsonNull() ? null : Chat.file(id.getAsString());
                        if (file != null) {
                            files.add(file);
                        }
                    }
                }
                message.add("Files", files);
                JsonObject author = new JsonObject();
                author.addProperty("Id", invocation.connection.token);
                author.addProperty("Role", "Client");
                message.add("Author", author);
                JsonElement localId = invocation.arg(2);
                add(invocation.connection.token, message, localId != null ? localId.getAsString() : "");
                return null;
            }
        });
    }

    /**
     * Bank staff (the seed's "Staff") answers a device: the message joins its history and reaches its open
     * chat as displayNewMessage. Returns the stored message.
     */
    public static JsonObject staffReply(String device, String text) {
        synchronized (StubServer.LOCK) {
            JsonObject message = new JsonObject();
            message.addProperty("Text", text);
            message.add("Files", new JsonArray());
            message.add("Author", anonymous().get("Staff").deepCopy());
            return add(device, message, "");
        }
    }

    /** The device's stored history as JSON text (for tests and tries). */
    public static String history(String device) {
        synchronized (StubServer.LOCK) {
            return messages(device).toString();
        }
    }

    /** Gives the message an Id and the time, appends it to the device's history and pushes it there. */
    private static JsonObject add(String device, JsonObject message, String localId) {
        JsonObject anonymous = anonymous();
        int id = anonymous.get("NextId").getAsInt();
        anonymous.addProperty("NextId", id + 1);
        message.addProperty("Id", id);
        message.addProperty("DateCreated", System.currentTimeMillis() / 1000);
        message.addProperty("IsEditable", false);
        message.addProperty("IsUnread", false);
        messages(device).add(message);
        Hubs.push(device, HUB, "displayNewMessage", served(StubServer.baseUrl(), message, true), localId);
        return message;
    }

    /** The device's history, oldest first (created empty for a new device). */
    private static JsonArray messages(String device) {
        JsonObject devices = anonymous().getAsJsonObject("Devices");
        String key = device.toLowerCase(Locale.US);
        if (!devices.has(key)) {
            devices.add(key, new JsonArray());
        }
        return devices.getAsJsonArray(key);
    }

    private static JsonObject anonymous() {
        return StubServer.seed().getAsJsonObject("anonymous");
    }

    /** The seed as it is kept while serving: MinutesAgo becomes DateCreated (seconds). */
    private static void prepareSeed() {
        long now = System.currentTimeMillis() / 1000;
        for (Map.Entry<String, JsonElement> device : anonymous().getAsJsonObject("Devices").entrySet()) {
            for (JsonElement m : device.getValue().getAsJsonArray()) {
                JsonObject message = m.getAsJsonObject();
                message.addProperty("DateCreated", now - message.remove("MinutesAgo").getAsLong() * MINUTE_S);
            }
        }
    }

    /** A stored message as the client reads it: links and avatars absolute; on the hub Author.Role as its number. */
    private static JsonObject served(String base, JsonObject stored, boolean numericRole) {
        JsonObject message = stored.deepCopy();
        JsonObject author = message.getAsJsonObject("Author");
        if (author.has("Avatar")) {
            author.addProperty("Avatar", Chat.absolute(base, author.get("Avatar").getAsString()));
        }
        if (numericRole) {
            author.addProperty("Role", Chat.role(author.get("Role").getAsString()));
        }
        for (JsonElement element : message.getAsJsonArray("Files")) {
            JsonObject file = element.getAsJsonObject();
            file.addProperty("Link", Chat.absolute(base, file.get("Link").getAsString()));
        }
        return message;
    }
}
