// Stand-in for the bank's API server: plain com.sun.net.httpserver on 127.0.0.1, answering the calls the app makes
// from the seed data file (seed.json) and the request, behind the digest scheme of api.DigestAuth.
// Tests: String base = StubServer.start(StubServer.port()); ... StubServer.stop();   Alone: main [port].
package ru.rennezo.beat24.stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class StubServer {

    /** Port when the system property stub.port is not set. */
    public static final int DEFAULT_PORT = 8089;
    /** Seed file when it is not on the class path: system property stub.seed, else this path under the working directory. */
    public static final String DEFAULT_SEED_PATH = "stubs/server/ru/rennezo/beat24/stubserver/seed.json";

    /** Guards the seed data and every other piece of server state; handlers run holding it. */
    public static final Object LOCK = new Object();

    static final Gson GSON = new Gson();

    /** Digest-protected JSON calls, by lower-case path without the leading slash. */
    private static final Map<String, Handler> API = new LinkedHashMap<String, Handler>();
    /** Calls without digest (own answers), by lower-case path prefix. */
    private static final Map<String, RawHandler> OPEN = new LinkedHashMap<String, RawHandler>();

    private static HttpServer server;
    private static ExecutorService pool;
    private static String baseUrl;
    private static JsonObject seed;
    /** SignalR token from login/login, by login; and the reverse. */
    private static final Map<String, String> hubTokens = new LinkedHashMap<String, String>();

    private StubServer() {
    }

    /** A digest-protected call: returns the whole answer (use ok/fail for the envelope). */
    public interface Handler {
        JsonElement handle(Call call) throws Exception;
    }

    /** A call that answers by itself (no digest): avatars, files, the SignalR transport. */
    public interface RawHandler {
        void handle(Call call) throws Exception;
    }

    /** One incoming request. login and client are set for digest-protected calls. */
    public static final class Call {
        public final HttpExchange exchange;
        public final String method;
        /** Lower-case path without the leading and trailing slash, e.g. "user/getcurrentuser". */
        public final String path;
        /** Query parameters, names lower-cased, values decoded. */
        public final Map<String, String> query;
        public final String body;
        /** The body as received (uploads are binary). */
        public final byte[] bytes;
        /** "http://host:port/" as the client addressed the server. */
        public final String baseUrl;
        public String login;
        public JsonObject client;
        int status;

        Call(HttpExchange exchange, byte[] bytes) throws IOException {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod();
            String rawPath = exchange.getRequestURI().getRawPath();
            String p = URLDecoder.decode(rawPath == null ? "" : rawPath, "UTF-8").toLowerCase(Locale.US);
            while (p.startsWith("/")) {
                p = p.substring(1);
            }
            while (p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            this.path = p;
            this.query = new LinkedHashMap<String, String>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String name = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(URLDecoder.decode(name, "UTF-8").toLowerCase(Locale.US), URLDecoder.decode(value, "UTF-8"));
                }
            }
            this.bytes = bytes;
            this.body = new String(bytes, "UTF-8");
            String host = exchange.getRequestHeaders().getFirst("Host");
            this.baseUrl = "http://" + (host != null ? host : "127.0.0.1:" + exchange.getLocalAddress().getPort()) + "/";
        }

        /** A query parameter by case-insensitive name, or null. */
        public String param(String name) {
            return query.get(name.toLowerCase(Locale.US));
        }

        /** The body as a JSON object (empty object for an empty body). */
        public JsonObject json() {
            if (body == null || body.trim().isEmpty()) {
                return new JsonObject();
            }
            return JsonParser.parseString(body).getAsJsonObject();
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        public void reply(int status, String contentType, byte[] bytes) throws IOException {
            this.status = status;
            if (contentType != null) {
                exchange.getResponseHeaders().set("Content-Type", contentType);
            }
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        }

        public void replyJson(int status, JsonElement json) throws IOException {
            reply(status, "application/json; charset=utf-8", json.toString().getBytes("UTF-8"));
        }
    }

    // ---------------------------------------------------------------- start / stop

    /** The port setting: system property stub.port, else DEFAULT_PORT. */
    public static int port() {
        return Integer.getInteger("stub.port", DEFAULT_PORT);
    }

    /** Starts the server on 127.0.0.1 with a fresh copy of the seed; returns "http://127.0.0.1:PORT/". */
    public static synchronized String start(int port) throws IOException {
        if (server != null) {
            return baseUrl;
        }
        synchronized (LOCK) {
            seed = loadSeed();
            hubTokens.clear();
            API.clear();
            OPEN.clear();
            Hubs.reset();
            Hubs.register();
            registerCalls();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "stub-server");
                thread.setDaemon(true);
                return thread;
            }
        });
        server.setExecutor(pool);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        log("stub server listening at " + baseUrl);
        return baseUrl;
    }

    public static synchronized void stop() {
        if (server == null) {
            return;
        }
        Hubs.closeAll();
        server.stop(0);
        pool.shutdownNow();
        server = null;
        pool = null;
        log("stub server stopped");
    }

    /** "http://127.0.0.1:PORT/" while running, else null. */
    public static synchronized String baseUrl() {
        return baseUrl;
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : port());
        System.out.println("seed login: demo / demo123; Ctrl+C stops");
    }

    // ---------------------------------------------------------------- registration

    /** Adds a digest-protected call; path as the app writes it, any case, no leading slash. */
    public static void api(String path, Handler handler) {
        API.put(path.toLowerCase(Locale.US), handler);
    }

    /** Adds a call without digest for every path starting with prefix (any case). */
    public static void open(String prefix, RawHandler handler) {
        OPEN.put(prefix.toLowerCase(Locale.US), handler);
    }

    private static void registerCalls() {
        open("files/avatar/", new RawHandler() {
            @Override
            public void handle(Call call) throws Exception {
                int w = intParam(call, "w", 150);
                int h = intParam(call, "h", 150);
                call.reply(200, "image/png", Png.avatar(w, h, call.path));
            }
        });

        api("login/login", new Handler() {
            @Override
            public JsonElement handle(Call call) {
                JsonObject result = new JsonObject();
                result.addProperty("token", hubToken(call.login));
                JsonObject answer = ok(result);
                answer.addProperty("errorCode", 0);
                return answer;
            }
        });
        api("login/logout", new Handler() {
            @Override
            public JsonElement handle(Call call) {
                hubTokens.remove(call.login);
                return ok(null);
            }
        });
        api("User/GetCurrentUser", new Handler() {
            @Override
            public JsonElement handle(Call call) {
                JsonObject user = call.client.getAsJsonObject("user").deepCopy();
                user.addProperty("Avatar", absolute(call, user.get("Avatar").getAsString()));
                JsonObject result = new JsonObject();
                result.add("user", user);
                return ok(result);
            }
        });
        api("User/RegisterDevice", new Handler() {
            @Override
            public JsonElement handle(Call call) {
                JsonObject body = call.json();
                call.client.add("DeviceToken", body.get("Token"));
                call.client.add("DeviceType", body.get("Type"));
                return ok(null);
            }
        });
        api("User/UnregisterDevice", new Handler() {
            @Override
            public JsonElement handle(Call call) {
                call.client.remove("DeviceToken");
                call.client.remove("DeviceType");
                return ok(null);
            }
        });
        Dashboard.register();
        Chat.register();
        Anonymous.register();
        Accounts.register();
        Payments.register();
        Atms.register();
        Tariff.register();
    }

    // ---------------------------------------------------------------- helpers for handlers

    /** {"success":true,"result":result} (result converted with Gson; null stays null). */
    public static JsonObject ok(Object result) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", true);
        answer.add("result", result == null ? JsonNull.INSTANCE : GSON.toJsonTree(result));
        return answer;
    }

    /** {"success":false,"message":message}. */
    public static JsonObject fail(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("success", false);
        answer.addProperty("message", message);
        return answer;
    }

    /** The whole seed data (mutable; use under LOCK). */
    public static JsonObject seed() {
        return seed;
    }

    /** The seed client with this login (case-insensitive), or null. */
    public static JsonObject client(String login) {
        if (login == null || seed == null) {
            return null;
        }
        for (JsonElement element : seed.getAsJsonArray("clients")) {
            JsonObject client = element.getAsJsonObject();
            if (client.get("Login").getAsString().equalsIgnoreCase(login)) {
                return client;
            }
        }
        return null;
    }

    /** The device token the client registered with User/RegisterDevice, or null. */
    public static String deviceToken(String login) {
        synchronized (LOCK) {
            JsonObject client = client(login);
            return client != null && client.has("DeviceToken") && !client.get("DeviceToken").isJsonNull()
                    ? client.get("DeviceToken").getAsString() : null;
        }
    }

    /** The SignalR token login/login handed out to this login (kept until login/logout). */
    static String hubToken(String login) {
        String key = login.toLowerCase(Locale.US);
        String token = hubTokens.get(key);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            hubTokens.put(key, token);
        }
        return token;
    }

    /** The login a SignalR token belongs to, or null. */
    static String loginOfHubToken(String token) {
        if (token == null) {
            return null;
        }
        for (Map.Entry<String, String> entry : hubTokens.entrySet()) {
            if (entry.getValue().equals(token)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /** A seed path like "files/avatar/demo.png" made absolute against the address the client used. */
    public static String absolute(Call call, String pathOrUrl) {
        if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
            return pathOrUrl;
        }
        return call.baseUrl + (pathOrUrl.startsWith("/") ? pathOrUrl.substring(1) : pathOrUrl);
    }

    public static int intParam(Call call, String name, int fallback) {
        try {
            return Integer.parseInt(call.param(name));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static void log(String line) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " [stub] " + line);
    }

    // ---------------------------------------------------------------- request handling

    private static void serve(HttpExchange exchange) throws IOException {
        Call call = null;
        String who = "";
        try {
            call = new Call(exchange, readBody(exchange.getRequestBody()));
            RawHandler raw = findOpen(call.path);
            if (raw != null) {
                raw.handle(call);
            } else {
                Handler handler = API.get(call.path);
                if (handler == null) {
                    call.replyJson(404, fail("Unknown call " + call.path));
                } else {
                    JsonElement answer;
                    synchronized (LOCK) {
                        Digest.Outcome outcome = Digest.check(call);
                        who = outcome.login != null ? " [" + outcome.login + "]" : "";
                        if (outcome.challenge != null) {
                            exchange.getResponseHeaders().set("WWW-Authenticate", outcome.challenge);
                            answer = fail("Unauthorized");
                            call.status = 401;
                        } else if (!outcome.valid) {
                            who += " refused: " + outcome.message;
                            answer = fail(outcome.message);
                            call.status = 200;
                        } else {
                            call.login = outcome.login;
                            call.client = client(outcome.login);
                            answer = handler.handle(call);
                            call.status = 200;
                        }
                    }
                    call.replyJson(call.status, answer);
                }
            }
        } catch (Exception e) {
            if (call != null && call.status != 0 && e instanceof IOException) {
                // the answer was under way when the client went away (e.g. a poll it dropped on disconnect)
                return;
            }
            e.printStackTrace();
            if (call != null && call.status == 0) {
                try {
                    call.replyJson(500, fail(e.toString()));
                } catch (IOException ignored) {
                }
            }
        } finally {
            // the SignalR transport logs its own lines (Hubs)
            if (call == null || !call.path.startsWith("signalr/")) {
                log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
                        + (call != null ? call.status : 0) + who);
            }
            exchange.close();
        }
    }

    private static RawHandler findOpen(String path) {
        for (Map.Entry<String, RawHandler> entry : OPEN.entrySet()) {
            if (path.startsWith(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    private static byte[] readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, read);
        }
        in.close();
        return buffer.toByteArray();
    }

    private static JsonObject loadSeed() throws IOException {
        InputStream in = StubServer.class.getResourceAsStream("seed.json");
        if (in == null) {
            in = new FileInputStream(new File(System.getProperty("stub.seed", DEFAULT_SEED_PATH)));
        }
        JsonObject seed = read(in);
        // Each area keeps its data in seed-<area>.json: its top-level keys join the seed's, its
        // clients' keys join the client with the same Login.
        for (String area : AREAS) {
            InputStream part = StubServer.class.getResourceAsStream("seed-" + area + ".json");
            if (part == null) {
                File file = new File(new File(System.getProperty("stub.seed", DEFAULT_SEED_PATH)).getParentFile(), "seed-" + area + ".json");
                part = file.exists() ? new FileInputStream(file) : null;
            }
            if (part == null) {
                continue;
            }
            JsonObject add = read(part);
            for (Map.Entry<String, JsonElement> entry : add.entrySet()) {
                if (!entry.getKey().equals("clients")) {
                    seed.add(entry.getKey(), entry.getValue());
                }
            }
            if (add.has("clients")) {
                for (JsonElement element : add.getAsJsonArray("clients")) {
                    JsonObject from = element.getAsJsonObject();
                    for (JsonElement c : seed.getAsJsonArray("clients")) {
                        JsonObject to = c.getAsJsonObject();
                        if (to.get("Login").getAsString().equalsIgnoreCase(from.get("Login").getAsString())) {
                            for (Map.Entry<String, JsonElement> entry : from.entrySet()) {
                                to.add(entry.getKey(), entry.getValue());
                            }
                        }
                    }
                }
            }
        }
        return seed;
    }

    private static final String[] AREAS = {"dashboard", "chat", "anonymous", "accounts", "payments", "atms", "tariff"};

    private static JsonObject read(InputStream in) throws IOException {
        Reader reader = new InputStreamReader(in, "UTF-8");
        try {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } finally {
            reader.close();
        }
    }

    static JsonArray array(JsonObject object, String name) {
        if (!object.has(name) || !object.get(name).isJsonArray()) {
            object.add(name, new JsonArray());
        }
        return object.getAsJsonArray(name);
    }
}
