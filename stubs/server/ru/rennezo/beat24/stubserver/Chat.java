package ru.rennezo.beat24.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The stub server's calls for the chat with the bank: the client's themes and their messages
 * (seed-chat.json: "chat" holds the staff, the attachments and the counters, each client's "Themes" its themes
 * with their "Messages"), the file service, and messagesHub's commands.
 * <ul>
 * <li>message/getthemes?Page, Search/SearchThemes?Text, message/getmessages?ThemeId&amp;Page (digest).</li>
 * <li>POST fileservice/upload: a digest-signed multipart part "Files" (signed as a GET of the URL, as
 * HTTPClient.uploadFile does), or, without a digest Authorization, the raw body named by X-File-Name (the
 * anonymous chat). Answers {success, result{Id, Link, MimeType, OwnerId, OwnerType, Name}}.</li>
 * <li>GET files/chat/{Id}/{Name}: the file; with an Authorization header it takes the digest scheme (DownloadService),
 * without one it is served as is (the image loader's thumbnails).</li>
 * <li>GET or POST stub/staff-reply?ThemeId&amp;Text[&amp;Login=demo][&amp;Role=Assistant], or ?Device&amp;Text for the
 * anonymous chat (no auth): bank staff answers, pushed live; see {@link #staffReply}.</li>
 * </ul>
 * Times are kept as DateCreated in seconds (the seed's MinutesAgo is turned into one at start). On the hub a
 * message's Author.Role goes as its number, except in displayNewMobileTheme, whose message the app parses as is.
 */
public final class Chat {

    static final String HUB = "messagesHub";
    private static final long MINUTE_S = 60;
    /** Uploaded files' bytes by Id; seed files are drawn when asked for. */
    private static final Map<String, byte[]> CONTENT = new HashMap<String, byte[]>();

    private Chat() {
    }

    static void register() {
        CONTENT.clear();
        prepareSeed();

        // Newest themes first, ThemesPageSize a page.
        StubServer.api("message/getthemes", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                List<JsonObject> themes = sortedThemes(call.client);
                int size = chat().get("ThemesPageSize").getAsInt();
                int page = Math.max(1, StubServer.intParam(call, "Page", 1));
                JsonArray list = new JsonArray();
                for (int i = (page - 1) * size; i < Math.min(themes.size(), page * size); i++) {
                    list.add(servedTheme(call.baseUrl, themes.get(i)));
                }
                JsonObject result = new JsonObject();
                result.add("Themes", list);
                result.addProperty("HasMore", themes.size() > page * size);
                return StubServer.ok(result);
            }
        });
        // Themes whose title or any message holds the text, any case.
        StubServer.api("Search/SearchThemes", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                String text = String.valueOf(call.param("Text")).toLowerCase(Locale.US);
                JsonArray list = new JsonArray();
                for (JsonObject theme : sortedThemes(call.client)) {
                    boolean found = theme.get("Title").getAsString().toLowerCase(Locale.US).contains(text);
                    for (JsonElement message : theme.getAsJsonArray("Messages")) {
                        JsonElement messageText = message.getAsJsonObject().get("Text");
                        found |= !messageText.isJsonNull() && messageText.getAsString().toLowerCase(Locale.US).contains(text);
                    }
                    if (found) {
                        list.add(servedTheme(call.baseUrl, theme));
                    }
                }
                return StubServer.ok(list);
            }
        });
        // Page 1 holds the last MessagesPageSize messages, page 2 those before; oldest first within a page.
        StubServer.api("message/getmessages", new StubServer.Handler() {
            @Override
            public JsonElement handle(StubServer.Call call) {
                JsonObject theme = theme(call.client, StubServer.intParam(call, "ThemeId", -1));
                if (theme == null) {
                    return StubServer.fail("Тема не найдена");
                }
                JsonArray all = theme.getAsJsonArray("Messages");
                int size = chat().get("MessagesPageSize").getAsInt();
                int page = Math.max(1, StubServer.intParam(call, "Page", 1));
                int to = Math.max(0, all.size() - (page - 1) * size);
                int from = Math.max(0, to - size);
                JsonArray list = new JsonArray();
                for (int i = from; i < to; i++) {
                    list.add(servedMessage(call.baseUrl, all.get(i).getAsJsonObject(), false));
                }
                JsonObject result = new JsonObject();
                result.add("Messages", list);
                result.addProperty("HasMore", from > 0);
                return StubServer.ok(result);
            }
        });

        StubServer.open("fileservice/upload", new StubServer.RawHandler() {
            @Override
            public void handle(StubServer.Call call) throws Exception {
                upload(call);
            }
        });
        StubServer.open("files/chat/", new StubServer.RawHandler() {
            @Override
            public void handle(StubServer.Call call) throws Exception {
                download(call);
            }
        });
        StubServer.open("stub/staff-reply", new StubServer.RawHandler() {
            @Override
            public void handle(StubServer.Call call) throws Exception {
                String text = call.param("Text");
                JsonObject answer;
                if (call.param("Device") != null) {
                    answer = StubServer.ok(Anonymous.staffReply(call.param("Device"), text));
                } else {
                    String login = call.param("Login") != null ? call.param("Login") : "demo";
                    String role = call.param("Role") != null ? call.param("Role") : "Assistant";
                    int id = staffReply(login, StubServer.intParam(call, "ThemeId", -1), text, role);
                    answer = id != -1 ? StubServer.ok(id) : StubServer.fail("No such theme");
                }
                call.replyJson(200, answer);
            }
        });

        // CreateTheme(title, text, fileIds[] or "", localID) -> displayNewMobileTheme(theme, message, localID)
        Hubs.method(HUB, "CreateTheme", new Hubs.HubMethod() {
            @Override
            public Object call(Hubs.Invocation invocation) {
                JsonObject chat = chat();
                JsonObject theme = new JsonObject();
                theme.addProperty("Id", next(chat, "NextThemeId"));
                theme.add("Title", invocation.arg(0));
                theme.add("Resolution", JsonNull.INSTANCE);
                theme.add("Messages", new JsonArray());
                StubServer.array(invocation.client(), "Themes").add(theme);
                JsonObject message = clientMessage(invocation, invocation.arg(1), invocation.arg(2));
                theme.getAsJsonArray("Messages").add(message);
                summarize(theme);
                String base = StubServer.baseUrl();
                Hubs.push(invocation.connection.login, HUB, "displayNewMobileTheme", servedTheme(base, theme),
                        servedMessage(base, message, false), invocation.arg(3));
                return null;
            }
        });
        // CreateMessage(text, themeId, fileIds[] or "", localID) -> displayNewMessage(themeId, message, theme, localID)
        Hubs.method(HUB, "CreateMessage", new Hubs.HubMethod() {
            @Override
            public Object call(Hubs.Invocation invocation) {
                JsonObject theme = theme(invocation.client(), invocation.arg(1).getAsInt());
                if (theme == null) {
                    StubServer.log("CreateMessage: no theme " + invocation.arg(1) + ", not stored");
                    return null;
                }
                JsonObject message = clientMessage(invocation, invocation.arg(0), invocation.arg(2));
                theme.getAsJsonArray("Messages").add(message);
                summarize(theme);
                String base = StubServer.baseUrl();
                Hubs.push(invocation.connection.login, HUB, "displayNewMessage", theme.get("Id"),
                        servedMessage(base, message, true), servedTheme(base, theme), invocation.arg(3));
                return null;
            }
        });
        // CloseTheme(id): resolved by the client now, not rated yet.
        Hubs.method(HUB, "CloseTheme", new Hubs.HubMethod() {
            @Override
            public Object call(Hubs.Invocation invocation) {
                JsonObject theme = theme(invocation.client(), invocation.arg(0).getAsInt());
                if (theme != null) {
                    JsonObject resolution = new JsonObject();
                    resolution.add("RateUp", JsonNull.INSTANCE);
                    resolution.addProperty("DateResolved", System.currentTimeMillis() / 1000);
                    resolution.add("ResolvedBy", clientAuthor(invocation.connection.login));
                    theme.add("Resolution", resolution);
                }
                return null;
            }
        });
        Hubs.method(HUB, "ReopenTheme", new Hubs.HubMethod() {
            @Override
            public Object call(Hubs.Invocation invocation) {
                JsonObject theme = theme(invocation.client(), invocation.arg(0).getAsInt());
                if (theme != null) {
                    theme.add("Resolution", JsonNull.INSTANCE);
                }
                return null;
            }
        });
        // RateTheme(id, up): the rating of a closed theme.
        Hubs.method(HUB, "RateTheme", new Hubs.HubMethod() {
            @Override
            public Object call(Hubs.Invocation invocation) {
                JsonObject theme = theme(invocation.client(), invocation.arg(0).getAsInt());
                if (theme != null && theme.get("Resolution").isJsonObject()) {
                    theme.getAsJsonObject("Resolution").add("RateUp", invocation.arg(1));
                }
                return null;
            }
        });
        // ReadMessages([ids]): the client has seen these staff messages.
        Hubs.method(HUB, "ReadMessages", new Hubs.HubMethod() {
            @Override
            public Object call(Hubs.Invocation invocation) {
                JsonArray ids = invocation.arg(0).getAsJsonArray();
                for (JsonElement t : StubServer.array(invocation.client(), "Themes")) {
                    JsonObject theme = t.getAsJsonObject();
                    for (JsonElement m : theme.getAsJsonArray("Messages")) {
                        JsonObject message = m.getAsJsonObject();
                        if (!isClient(message) && ids.contains(message.get("Id"))) {
                            message.addProperty("IsUnread", false);
                        }
                    }
                    summarize(theme);
                }
                return null;
            }
        });
    }

    /**
     * Bank staff (the seed's "Staff" of that role) answers in the client's theme: the client's messages there
     * become read (displayReadMessage, one per message), the answer is stored unread and pushed as
     * displayNewMessage with the theme, then the unread total as updateUnreadMessagesCount. Returns the new
     * message's Id, or -1 when the client has no such theme.
     */
    public static int staffReply(String login, int themeId, String text, String role) {
        synchronized (StubServer.LOCK) {
            JsonObject client = StubServer.client(login);
            JsonObject theme = theme(client, themeId);
            if (theme == null) {
                return -1;
            }
            for (JsonElement m : theme.getAsJsonArray("Messages")) {
                JsonObject mine = m.getAsJsonObject();
                if (isClient(mine) && mine.get("IsUnread").getAsBoolean()) {
                    mine.addProperty("IsUnread", false);
                    JsonArray read = new JsonArray();
                    read.add(mine.get("Id"));
                    Hubs.push(login, HUB, "displayReadMessage", read);
                }
            }
            JsonObject message = new JsonObject();
            message.addProperty("Id", next(chat(), "NextMessageId"));
            message.addProperty("Text", text);
            message.addProperty("DateCreated", System.currentTimeMillis() / 1000);
            message.add("Author", chat().getAsJsonObject("Staff").get(role).deepCopy());
            message.addProperty("IsEditable", false);
            message.addProperty("IsUnread", true);
            message.add("Files", new JsonArray());
            theme.getAsJsonArray("Messages").add(message);
            summarize(theme);
            String base = StubServer.baseUrl();
            Hubs.push(login, HUB, "displayNewMessage", themeId, servedMessage(base, message, true),
                    servedTheme(base, theme), "");
            JsonObject total = new JsonObject();
            total.addProperty("Total", Hubs.unreadTotal(client));
            Hubs.push(login, HUB, "updateUnreadMessagesCount", total);
            return message.get("Id").getAsInt();
        }
    }

    /** The client's themes as stored, with their messages, as JSON text (for tests, which have their own Gson). */
    public static String themes(String login) {
        synchronized (StubServer.LOCK) {
            return StubServer.array(StubServer.client(login), "Themes").toString();
        }
    }

    /** A stored file {Id, Link (a path on this server), MimeType, Name}, or null (also for the anonymous chat). */
    static JsonObject file(String id) {
        JsonObject stored = chat().getAsJsonObject("Files").getAsJsonObject(id);
        if (stored == null) {
            return null;
        }
        JsonObject file = new JsonObject();
        for (String key : new String[]{"Id", "Link", "MimeType", "Name"}) {
            file.add(key, stored.get(key));
        }
        return file;
    }

    /** The client's theme with that Id, or null. */
    static JsonObject theme(JsonObject client, int id) {
        if (client == null) {
            return null;
        }
        for (JsonElement element : StubServer.array(client, "Themes")) {
            if (element.getAsJsonObject().get("Id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- files

    private static void upload(StubServer.Call call) throws Exception {
        String authorization = call.header("Authorization");
        String name = call.header("X-File-Name");
        byte[] content = call.bytes;
        String mimeType = null;
        String owner = null;
        synchronized (StubServer.LOCK) {
            if (authorization != null && authorization.toLowerCase(Locale.US).matches("^dig(i)?est .*")) {
                // signed as a GET of the URL: the check sees no body
                Digest.Outcome outcome = Digest.check(new StubServer.Call(call.exchange, new byte[0]));
                if (outcome.challenge != null) {
                    call.exchange.getResponseHeaders().set("WWW-Authenticate", outcome.challenge);
                    call.replyJson(401, StubServer.fail("Unauthorized"));
                    return;
                } else if (!outcome.valid) {
                    call.replyJson(200, StubServer.fail(outcome.message));
                    return;
                }
                owner = outcome.login;
                String contentType = String.valueOf(call.header("Content-Type"));
                int at = contentType.indexOf("boundary=");
                if (at < 0) {
                    call.replyJson(200, StubServer.fail("No multipart body"));
                    return;
                }
                String[] part = new String[2];
                content = part(call.bytes, contentType.substring(at + 9).replace("\"", ""), part);
                name = name != null ? name : part[0];
                mimeType = part[1];
            }
            if (content == null || content.length == 0) {
                call.replyJson(200, StubServer.fail("Empty file"));
                return;
            }
            name = name == null || name.isEmpty() ? "file" : name;
            if (mimeType == null || mimeType.isEmpty() || mimeType.startsWith("multipart/")) {
                mimeType = URLConnection.guessContentTypeFromName(name);
            }
            JsonObject chat = chat();
            String id = String.valueOf(next(chat, "NextFileId"));
            JsonObject file = new JsonObject();
            file.addProperty("Id", id);
            file.addProperty("Link", "files/chat/" + id + "/" + name.replaceAll("[^A-Za-z0-9._-]", "_"));
            file.addProperty("MimeType", mimeType != null ? mimeType : "application/octet-stream");
            file.addProperty("OwnerId", owner);
            file.addProperty("OwnerType", owner != null ? "Client" : "Anonymous");
            file.addProperty("Name", name);
            chat.getAsJsonObject("Files").add(id, file);
            CONTENT.put(id, content);
            StubServer.log("upload " + name + " (" + content.length + " bytes) -> file " + id + (owner != null ? " [" + owner + "]" : ""));
            JsonObject result = file.deepCopy();
            result.addProperty("Link", StubServer.absolute(call, file.get("Link").getAsString()));
            call.replyJson(200, StubServer.ok(result));
        }
    }

    /** The content of the first part of a multipart body; part[0] gets its file name, part[1] its type. */
    private static byte[] part(byte[] body, String boundary, String[] part) throws Exception {
        byte[] delimiter = ("--" + boundary).getBytes("ISO-8859-1");
        int start = indexOf(body, delimiter, 0);
        int headersEnd = start < 0 ? -1 : indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
        if (headersEnd < 0) {
            return null;
        }
        String headers = new String(body, start, headersEnd - start, "UTF-8");
        for (String line : headers.split("\r\n")) {
            String lower = line.toLowerCase(Locale.US);
            if (lower.startsWith("content-disposition:") && line.contains("filename=\"")) {
                String rest = line.substring(line.indexOf("filename=\"") + 10);
                part[0] = rest.substring(0, rest.indexOf('"'));
            } else if (lower.startsWith("content-type:")) {
                part[1] = line.substring(13).trim();
            }
        }
        int end = indexOf(body, ("\r\n--" + boundary).getBytes("ISO-8859-1"), headersEnd + 4);
        if (end < 0) {
            return null;
        }
        byte[] content = new byte[end - headersEnd - 4];
        System.arraycopy(body, headersEnd + 4, content, 0, content.length);
        return content;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void download(StubServer.Call call) throws Exception {
        String[] segments = call.path.split("/");
        JsonObject file;
        byte[] content;
        synchronized (StubServer.LOCK) {
            if (call.header("Authorization") != null) {
                Digest.Outcome outcome = Digest.check(call);
                if (outcome.challenge != null) {
                    call.exchange.getResponseHeaders().set("WWW-Authenticate", outcome.challenge);
                    call.replyJson(401, StubServer.fail("Unauthorized"));
                    return;
                } else if (!outcome.valid) {
                    call.replyJson(200, StubServer.fail(outcome.message));
                    return;
                }
            }
            file = segments.length > 2 ? file(segments[2]) : null;
            content = file != null ? CONTENT.get(segments[2]) : null;
        }
        if (file == null) {
            call.replyJson(404, StubServer.fail("No such file"));
            return;
        }
        String mimeType = file.get("MimeType").getAsString();
        if (content == null && mimeType.startsWith("image/")) {
            content = Png.avatar(480, 320, file.get("Name").getAsString());
        } else if (content == null) {
            content = pdf(file.get("Name").getAsString()).getBytes("ISO-8859-1");
        }
        call.reply(200, mimeType, content);
    }

    /** A one-page PDF showing the file's name (the seed's documents). */
    static String pdf(String name) {
        String stream = "BT /F1 16 Tf 40 780 Td (" + name.replaceAll("[^A-Za-z0-9._ -]", "_") + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder out = new StringBuilder("%PDF-1.4\n");
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format(Locale.US, "%010d 00000 n \n", out.length()));
            out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int start = out.length();
        return out.append(xref).append("trailer\n<< /Size ").append(objects.length + 1)
                .append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n").toString();
    }

    // ---------------------------------------------------------------- themes and messages

    private static JsonObject chat() {
        return StubServer.seed().getAsJsonObject("chat");
    }

    private static int next(JsonObject holder, String counter) {
        int id = holder.get(counter).getAsInt();
        holder.addProperty(counter, id + 1);
        return id;
    }

    /**
     * The seed as it is kept while serving: MinutesAgo becomes DateCreated (seconds), an author named by role
     * becomes the staff member (or the client), file Ids become the files, and each theme gets its summary.
     */
    private static void prepareSeed() {
        long now = System.currentTimeMillis() / 1000;
        JsonObject chat = chat();
        for (JsonElement element : StubServer.seed().getAsJsonArray("clients")) {
            JsonObject client = element.getAsJsonObject();
            String login = client.get("Login").getAsString();
            for (JsonElement t : StubServer.array(client, "Themes")) {
                JsonObject theme = t.getAsJsonObject();
                for (JsonElement m : StubServer.array(theme, "Messages")) {
                    JsonObject message = m.getAsJsonObject();
                    message.addProperty("DateCreated", now - message.remove("MinutesAgo").getAsLong() * MINUTE_S);
                    String role = message.get("Author").getAsString();
                    message.add("Author", "Client".equals(role) ? clientAuthor(login) : chat.getAsJsonObject("Staff").get(role).deepCopy());
                    JsonArray files = new JsonArray();
                    for (JsonElement id : StubServer.array(message, "Files")) {
                        files.add(file(id.getAsString()));
                    }
                    message.add("Files", files);
                    message.addProperty("IsEditable", false);
                }
                if (!theme.has("Resolution") || theme.get("Resolution").isJsonNull()) {
                    theme.add("Resolution", JsonNull.INSTANCE);
                } else {
                    JsonObject resolution = theme.getAsJsonObject("Resolution");
                    resolution.addProperty("DateResolved", now - resolution.remove("MinutesAgo").getAsLong() * MINUTE_S);
                    resolution.add("ResolvedBy", chat.getAsJsonObject("Staff").get(resolution.get("ResolvedBy").getAsString()).deepCopy());
                }
                summarize(theme);
            }
        }
    }

    /** The theme's list fields as the client reads them, from its messages. */
    private static void summarize(JsonObject theme) {
        JsonArray messages = theme.getAsJsonArray("Messages");
        int answers = 0;
        int unread = 0;
        for (JsonElement m : messages) {
            JsonObject message = m.getAsJsonObject();
            if (!isClient(message)) {
                answers++;
                unread += message.get("IsUnread").getAsBoolean() ? 1 : 0;
            }
        }
        JsonObject last = messages.size() > 0 ? messages.get(messages.size() - 1).getAsJsonObject() : null;
        long updated = last != null ? last.get("DateCreated").getAsLong() : System.currentTimeMillis() / 1000;
        theme.addProperty("DateUpdated", updated);
        theme.addProperty("AnswersCount", answers);
        theme.addProperty("UnreadMessagesCount", unread);
        theme.addProperty("HasUnreadMessages", unread > 0);
        theme.add("LastMessageText", last != null ? last.get("Text") : JsonNull.INSTANCE);
        JsonObject author = last != null ? last.getAsJsonObject("Author") : null;
        theme.add("LastMessageUserAvatar", author != null && author.has("Avatar") ? author.get("Avatar") : JsonNull.INSTANCE);
        theme.addProperty("Ticks", String.valueOf(updated * 10000000L + 621355968000000000L));
    }

    private static List<JsonObject> sortedThemes(JsonObject client) {
        List<JsonObject> themes = new ArrayList<JsonObject>();
        for (JsonElement element : StubServer.array(client, "Themes")) {
            themes.add(element.getAsJsonObject());
        }
        Collections.sort(themes, new Comparator<JsonObject>() {
            @Override
            public int compare(JsonObject a, JsonObject b) {
                return Long.compare(b.get("DateUpdated").getAsLong(), a.get("DateUpdated").getAsLong());
            }
        });
        return themes;
    }

    private static boolean isClient(JsonObject message) {
        return "Client".equals(message.getAsJsonObject("Author").get("Role").getAsString());
    }

    private static JsonObject clientAuthor(String login) {
        JsonObject user = StubServer.client(login).getAsJsonObject("user");
        JsonObject author = new JsonObject();
        author.addProperty("Id", login);
        author.add("Avatar", user.get("Avatar"));
        author.add("Name", user.get("Name"));
        author.add("LastName", user.get("LastName"));
        author.addProperty("Role", "Client");
        author.add("CompanyTitle", user.get("CompanyTitle"));
        return author;
    }

    /** A new message of the connection's client with the uploaded files of fileIds (an array, or "" for none). */
    private static JsonObject clientMessage(Hubs.Invocation invocation, JsonElement text, JsonElement fileIds) {
        JsonObject message = new JsonObject();
        message.addProperty("Id", next(chat(), "NextMessageId"));
        message.add("Text", text);
        message.addProperty("DateCreated", System.currentTimeMillis() / 1000);
        message.add("Author", clientAuthor(invocation.connection.login));
        message.addProperty("IsEditable", false);
        message.addProperty("IsUnread", true);
        JsonArray files = new JsonArray();
        if (fileIds != null && fileIds.isJsonArray()) {
            for (JsonElement id : fileIds.getAsJsonArray()) {
                JsonObject file = file(id.getAsString());
                if (file != null) {
                    files.add(file);
                }
            }
        }
        message.add("Files", files);
        return message;
    }

    /** A theme as the client reads it: no messages, avatars absolute, no files. */
    private static JsonObject servedTheme(String base, JsonObject stored) {
        JsonObject theme = stored.deepCopy();
        theme.remove("Messages");
        if (!theme.get("LastMessageUserAvatar").isJsonNull()) {
            theme.addProperty("LastMessageUserAvatar", absolute(base, theme.get("LastMessageUserAvatar").getAsString()));
        }
        if (theme.get("Resolution").isJsonObject()) {
            absoluteAvatar(base, theme.getAsJsonObject("Resolution").getAsJsonObject("ResolvedBy"));
        }
        theme.add("Files", new JsonArray());
        return theme;
    }

    /** A message as the client reads it: links and avatars absolute; on the hub Author.Role as its number. */
    private static JsonObject servedMessage(String base, JsonObject stored, boolean numericRole) {
        JsonObject message = stored.deepCopy();
        JsonObject author = message.getAsJsonObject("Author");
        absoluteAvatar(base, author);
        if (numericRole) {
            author.addProperty("Role", role(author.get("Role").getAsString()));
        }
        for (JsonElement element : message.getAsJsonArray("Files")) {
            JsonObject file = element.getAsJsonObject();
            file.addProperty("Link", absolute(base, file.get("Link").getAsString()));
        }
        return message;
    }

    private static void absoluteAvatar(String base, JsonObject person) {
        if (person != null && person.has("Avatar") && !person.get("Avatar").isJsonNull()) {
            person.addProperty("Avatar", absolute(base, person.get("Avatar").getAsString()));
        }
    }

    static String absolute(String base, String pathOrUrl) {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            return pathOrUrl;
        }
        return base + (pathOrUrl.startsWith("/") ? pathOrUrl.substring(1) : pathOrUrl);
    }

    /** The role's number as the hub sends it: Client 1, Accountant 2, Lawyer 4, Assistant 8, Robot 32, CEO 64. */
    static int role(String name) {
        String[] names = {"Client", "Accountant", "Lawyer", "Assistant", "", "Robot", "CEO"};
        for (int i = 0; i < names.length; i++) {
            if (names[i].equalsIgnoreCase(name)) {
                return 1 << i;
            }
        }
        return 32;
    }
}
