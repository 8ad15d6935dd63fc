// Stand-in for the bank's SignalR push server, on the simple HTTP transport of the SignalR client stand-in
// (stubs/lib/microsoft/aspnet/signalr/client/hubs/HubConnection):
//   POST signalr/connect  {"hubs":[..]}, Authorization = token     -> {"connectionId":".."}  (401 for a bad token)
//   POST signalr/invoke?connectionId  {"hub","method","args":[..]}  -> {"result":..}         (410 unknown connection)
//   GET  signalr/poll?connectionId    held up to POLL_HOLD_MS       -> [{"hub","method","args":[..]},..]
//   POST signalr/abort?connectionId
// Hub methods are looked up by hub and method name (any case); events are queued per connection.
package ru.rennezo.beat24.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public final class Hubs {

    static final long POLL_HOLD_MS = 25000;
    /** A connection nobody polled for this long is dropped. */
    static final long IDLE_DROP_MS = 120000;
    /** How many polls wait for an event now: a client that polls and is not among them is busy. */
    public static final AtomicInteger WAITING_POLLS = new AtomicInteger();

    /** Hub name (lower case) -> true when its token must be one from login/login. */
    private static final Map<String, Boolean> HUBS = new LinkedHashMap<String, Boolean>();
    /** "hub.method" (lower case) -> method. */
    private static final Map<String, HubMethod> METHODS = new LinkedHashMap<String, HubMethod>();
    private static final Map<String, Connection> CONNECTIONS = new LinkedHashMap<String, Connection>();

    private Hubs() {
    }

    /** A hub method; runs under StubServer.LOCK; its return value goes back as "result" (Gson). */
    public interface HubMethod {
        Object call(Invocation invocation) throws Exception;
    }

    public static final class Invocation {
        public final Connection connection;
        public final String hub;
        public final String method;
        public final JsonArray args;

        Invocation(Connection connection, String hub, String method, JsonArray args) {
            this.connection = connection;
            this.hub = hub;
            this.method = method;
            this.args = args;
        }

        /** The seed client of a logged-in connection, or null (anonymous hub). */
        public JsonObject client() {
            return StubServer.client(connection.login);
        }

        public JsonElement arg(int i) {
            return i < args.size() ? args.get(i) : null;
        }

        /** Pushes an event to the calling connection (Clients.Caller). */
        public void caller(String method, Object... args) {
            connection.push(hub, method, args);
        }
    }

    /** One client connection with its event queue. */
    public static final class Connection {
        public final String id;
        /** The login the token belongs to; null on an anonymous hub. */
        public final String login;
        /** The Authorization token it connected with (the device id on the anonymous hub). */
        public final String token;
        final Set<String> hubs = new LinkedHashSet<String>();
        private final List<JsonObject> events = new ArrayList<JsonObject>();
        private boolean closed;
        private long lastSeen = System.currentTimeMillis();

        Connection(String id, String login, String token) {
            this.id = id;
            this.login = login;
            this.token = token;
        }

        /** login for logged-in connections, else the token. */
        public String owner() {
            return login != null ? login : token;
        }

        /** Queues an event {hub, method, args} for this connection's next poll. */
        public void push(String hub, String method, Object... args) {
            JsonArray jsonArgs = new JsonArray();
            if (args != null) {
                for (Object arg : args) {
                    jsonArgs.add(StubServer.GSON.toJsonTree(arg));
                }
            }
            JsonObject event = new JsonObject();
            event.addProperty("hub", hub);
            event.addProperty("method", method);
            event.add("args", jsonArgs);
            StubServer.log("push " + hub + "." + method + " -> " + owner() + " " + jsonArgs);
            synchronized (this) {
                events.add(event);
                notifyAll();
            }
        }

        synchronized JsonArray take(long holdMs) throws InterruptedException {
            long until = System.currentTimeMillis() + holdMs;
            WAITING_POLLS.incrementAndGet();
            try {
                while (events.isEmpty() && !closed) {
                    long left = until - System.currentTimeMillis();
                    if (left <= 0) {
                        break;
                    }
                    wait(left);
                }
            } finally {
                WAITING_POLLS.decrementAndGet();
            }
            lastSeen = System.currentTimeMillis();
            if (closed) {
                return null;
            }
            JsonArray answer = new JsonArray();
            for (JsonObject event : events) {
                answer.add(event);
            }
            events.clear();
            return answer;
        }

        synchronized void close() {
            closed = true;
            notifyAll();
        }

        synchronized boolean idle(long now) {
            return now - lastSeen > IDLE_DROP_MS;
        }
    }

    // ---------------------------------------------------------------- registration

    /** Declares a hub; needsLogin: the token must come from login/login, else any non-empty token. */
    public static void hub(String name, boolean needsLogin) {
        HUBS.put(name.toLowerCase(Locale.US), needsLogin);
    }

    public static void method(String hub, String method, HubMethod handler) {
        METHODS.put((hub + "." + method).toLowerCase(Locale.US), handler);
    }

    static void reset() {
        closeAll();
        HUBS.clear();
        METHODS.clear();
    }

    static void register() {
        StubServer.open("signalr/", new StubServer.RawHandler() {
            @Override
            public void handle(StubServer.Call call) throws Exception {
                serve(call);
            }
        });

        hub("messagesHub", true);
        method("messagesHub", "JoinGroup", new HubMethod() {
            @Override
            public Object call(Invocation invocation) {
                return null;
            }
        });
        method("messagesHub", "UpdateUnreadMessagesCount", new HubMethod() {
            @Override
            public Object call(Invocation invocation) {
                JsonObject total = new JsonObject();
                total.addProperty("Total", unreadTotal(invocation.client()));
                invocation.caller("updateUnreadMessagesCount", total);
                return null;
            }
        });

        hub("anonymousMessagesHub", false);
        method("anonymousMessagesHub", "JoinGroup", new HubMethod() {
            @Override
            public Object call(Invocation invocation) {
                return null;
            }
        });
    }

    /** Sum of UnreadMessagesCount over the client's Themes. */
    public static int unreadTotal(JsonObject client) {
        int total = 0;
        if (client != null) {
            for (JsonElement theme : StubServer.array(client, "Themes")) {
                JsonObject t = theme.getAsJsonObject();
                if (t.has("UnreadMessagesCount")) {
                    total += t.get("UnreadMessagesCount").getAsInt();
                }
            }
        }
        return total;
    }

    // ---------------------------------------------------------------- pushing from outside (tests, staff replies)

    /**
     * Pushes an event to every connection of owner (a login, or the device id on the anonymous hub) that joined hub.
     * Returns how many connections got it.
     */
    public static int push(String owner, String hub, String method, Object... args) {
        int count = 0;
        for (Connection connection : connections()) {
            if (owner.equalsIgnoreCase(connection.owner()) && connection.hubs.contains(hub.toLowerCase(Locale.US))) {
                connection.push(hub, method, args);
                count++;
            }
        }
        return count;
    }

    /** The open connections (a copy). */
    public static List<Connection> connections() {
        synchronized (CONNECTIONS) {
            return new ArrayList<Connection>(CONNECTIONS.values());
        }
    }

    static void closeAll() {
        for (Connection connection : connections()) {
            connection.close();
        }
        synchronized (CONNECTIONS) {
            CONNECTIONS.clear();
        }
    }

    // ---------------------------------------------------------------- transport

    private static void serve(StubServer.Call call) throws Exception {
        String action = call.path.substring("signalr/".length());
        if ("connect".equals(action)) {
            connect(call);
            return;
        }
        Connection connection;
        synchronized (CONNECTIONS) {
            connection = CONNECTIONS.get(String.valueOf(call.param("connectionId")));
        }
        if (connection == null) {
            StubServer.log(call.method + " /" + call.path + " -> 410 (unknown connection)");
            call.replyJson(410, error("Unknown connection"));
            return;
        }
        if ("poll".equals(action)) {
            JsonArray events = connection.take(POLL_HOLD_MS);
            if (events == null) {
                call.replyJson(410, error("Connection closed"));
            } else {
                call.replyJson(200, events);
            }
        } else if ("invoke".equals(action)) {
            invoke(call, connection);
        } else if ("abort".equals(action)) {
            synchronized (CONNECTIONS) {
                CONNECTIONS.remove(connection.id);
            }
            connection.close();
            StubServer.log("signalr abort [" + connection.owner() + "]");
            call.replyJson(200, new JsonObject());
        } else {
            call.replyJson(404, error("Unknown transport call " + action));
        }
    }

    private static void connect(StubServer.Call call) throws Exception {
        String token = call.header("Authorization");
        JsonArray hubs = call.json().has("hubs") ? call.json().getAsJsonArray("hubs") : new JsonArray();
        String login = null;
        synchronized (StubServer.LOCK) {
            for (JsonElement element : hubs) {
                String hub = element.getAsString().toLowerCase(Locale.US);
                Boolean needsLogin = HUBS.get(hub);
                if (needsLogin == null) {
                    StubServer.log("signalr connect " + hubs + " -> 400 (unknown hub)");
                    call.replyJson(400, error("Unknown hub " + hub));
                    return;
                }
                if (needsLogin) {
                    login = StubServer.loginOfHubToken(token);
                }
                if (token == null || token.isEmpty() || (needsLogin && login == null)) {
                    // no WWW-Authenticate: the client reports "No authentication challenges found"
                    StubServer.log("signalr connect " + hubs + " -> 401 (bad token)");
                    call.status = 401;
                    call.reply(401, null, new byte[0]);
                    return;
                }
            }
        }
        Connection connection = new Connection(UUID.randomUUID().toString(), login, token);
        for (JsonElement element : hubs) {
            connection.hubs.add(element.getAsString().toLowerCase(Locale.US));
        }
        long now = System.currentTimeMillis();
        synchronized (CONNECTIONS) {
            for (Iterator<Connection> it = CONNECTIONS.values().iterator(); it.hasNext(); ) {
                Connection old = it.next();
                if (old.idle(now)) {
                    old.close();
                    it.remove();
                }
            }
            CONNECTIONS.put(connection.id, connection);
        }
        StubServer.log("signalr connect " + hubs + " -> 200 [" + connection.owner() + "]");
        JsonObject answer = new JsonObject();
        answer.addProperty("connectionId", connection.id);
        call.replyJson(200, answer);
    }

    private static void invoke(StubServer.Call call, Connection connection) throws Exception {
        JsonObject body = call.json();
        String hub = body.get("hub").getAsString();
        String method = body.get("method").getAsString();
        JsonArray args = body.has("args") && body.get("args").isJsonArray() ? body.getAsJsonArray("args") : new JsonArray();
        String line = "signalr " + hub + "." + method + args + " [" + connection.owner() + "]";
        HubMethod handler = METHODS.get((hub + "." + method).toLowerCase(Locale.US));
        if (handler == null || !connection.hubs.contains(hub.toLowerCase(Locale.US))) {
            StubServer.log(line + " -> 400 (unknown method)");
            call.replyJson(400, error("Unknown hub method " + hub + "." + method));
            return;
        }
        Object result;
        synchronized (StubServer.LOCK) {
            result = handler.call(new Invocation(connection, hub, method, args));
        }
        StubServer.log(line + " -> 200");
        JsonObject answer = new JsonObject();
        answer.add("result", StubServer.GSON.toJsonTree(result));
        call.replyJson(200, answer);
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error", message);
        return answer;
    }
}
