// Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client.hubs, with the fork's setTokenHub):
// a hub connection over the stub bank server's own simple HTTP transport:
//   POST {url}signalr/connect            {"hubs":[name,...]}                -> {"connectionId":"..."}
//   POST {url}signalr/invoke?connectionId {"hub":..,"method":..,"args":[..]} -> {"result":..}
//   GET  {url}signalr/poll?connectionId   (held by the server while empty)  -> [{"hub":..,"method":..,"args":[..]},...]
//   POST {url}signalr/abort?connectionId
// Every request carries the Authorization token; a 401 becomes an IOException "No authentication challenges found".
// Events are handed to the HubProxy handlers on the one poll thread; invocations go out in order on one sender thread.
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;

import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.Credentials;
import microsoft.aspnet.signalr.client.ErrorCallback;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.StateChangedCallback;
import microsoft.aspnet.signalr.client.http.Request;
import microsoft.aspnet.signalr.client.transport.NegotiationException;

/**
 * In this stub the connection uses its own connect, invoke, poll and abort HTTP calls. The SignalR
 * Java client instead negotiates first and then picks WebSockets, server-sent events or long
 * polling.
 */
public class HubConnection {

    private static final int RECONNECT_TRIES = 10;
    private static final long RECONNECT_DELAY_MS = 2000;

    private final String url;
    private final String queryString;
    private final Logger logger;
    private final Gson gson = new Gson();
    private final Map<String, String> headers = new HashMap<String, String>();
    private final Map<String, HubProxy> proxies = new HashMap<String, HubProxy>();

    private StateChangedCallback stateChangedCallback;
    private ErrorCallback errorCallback;
    private Credentials credentials;
    private String tokenHub;

    private ConnectionState state = ConnectionState.Disconnected;
    /** Raised by disconnect(): a poll thread of an older start() then quits quietly. */
    private int generation;
    private String connectionId;
    private ExecutorService sender;
    private HttpURLConnection polling;

    public HubConnection(String url, String queryString, boolean useDefaultUrl, Logger logger) {
        if (!url.endsWith("/")) {
            url += "/";
        }
        if (useDefaultUrl) {
            url += "signalr/";
        }
        this.url = url;
        this.queryString = queryString == null || queryString.length() == 0 || queryString.startsWith("?")
                ? (queryString == null ? "" : queryString) : "?" + queryString;
        this.logger = logger;
    }

    public void setTokenHub(String tokenHub) {
        this.tokenHub = tokenHub;
    }

    public void setCredentials(Credentials credentials) {
        this.credentials = credentials;
    }

    /** Headers sent with every request of this connection. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public void stateChanged(StateChangedCallback callback) {
        stateChangedCallback = callback;
    }

    public void error(ErrorCallback callback) {
        errorCallback = callback;
    }

    public synchronized HubProxy createHubProxy(String hubName) {
        String key = hubName.toLowerCase(Locale.US);
        HubProxy proxy = proxies.get(key);
        if (proxy == null) {
            proxy = new HubProxy(this, hubName);
            proxies.put(key, proxy);
        }
        return proxy;
    }

    /** Reports Connecting at once; connects and then long-polls on a background thread. */
    public void start() {
        // Returns nothing in this stub, whereas the client's start() returns a SignalRFuture that
        // completes once connected. Callers here learn of the connection only through the state
        // callback.
        final int myGeneration;
        synchronized (this) {
            if (state != ConnectionState.Disconnected) {
                return;
            }
            myGeneration = generation;
            sender = Executors.newSingleThreadExecutor(daemon("SignalR send"));
        }
        setState(myGeneration, ConnectionState.Connecting);
        daemon("SignalR poll").newThread(new Runnable() {
            @Override
            public void run() {
                runConnection(myGeneration);
            }
        }).start();
    }

    public void disconnect() {
        final String id;
        ExecutorService oldSender;
        HttpURLConnection oldPoll;
        synchronized (this) {
            generation++;
            id = connectionId;
            connectionId = null;
            oldSender = sender;
            sender = null;
            oldPoll = polling;
        }
        if (oldSender != null) {
            if (id != null) {
                oldSender.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            send("POST", "abort?connectionId=" + encode(id), "{}", false);
                        } catch (IOException ignored) {
                        }
                    }
                });
            }
            oldSender.shutdown();
        }
        if (oldPoll != null) {
            oldPoll.disconnect();
        }
        setState(-1, ConnectionState.Disconnected);
    }

    /**
     * Returns nothing in this stub and drops the server's result. In the SignalR Java client,
     * HubProxy.invoke returns a SignalRFuture that carries the result or the failure, while here
     * failures reach only the error callback.
     */
    void invoke(String hubName, String method, Object[] args) {
        JsonArray jsonArgs = new JsonArray();
        if (args != null) {
            for (Object arg : args) {
                jsonArgs.add(gson.toJsonTree(arg));
            }
        }
        final JsonObject body = new JsonObject();
        body.addProperty("hub", hubName);
        body.addProperty("method", method);
        body.add("args", jsonArgs);
        final String id;
        ExecutorService currentSender;
        synchronized (this) {
            id = connectionId;
            currentSender = sender;
        }
        if (id == null || currentSender == null) {
            onError(new IllegalStateException("The connection is not active: " + method + " not sent"));
            return;
        }
        log("invoke " + body, LogLevel.Verbose);
        try {
            currentSender.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        send("POST", "invoke?connectionId=" + encode(id), body.toString(), false);
                    } catch (Exception e) {
                        onError(e);
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            onError(new IllegalStateException("The connection is not active: " + method + " not sent"));
        }
    }

    private void runConnection(int myGeneration) {
        String id;
        try {
            JsonArray hubs = new JsonArray();
            synchronized (this) {
                for (HubProxy proxy : proxies.values()) {
                    hubs.add(proxy.getHubName());
                }
            }
            JsonObject body = new JsonObject();
            body.add("hubs", hubs);
            String answer = send("POST", "connect" + queryString, body.toString(), false);
            try {
                id = JsonParser.parseString(answer).getAsJsonObject().get("connectionId").getAsString();
            } catch (RuntimeException e) {
                throw new NegotiationException("Bad answer to connect: " + answer, e);
            }
        } catch (Exception e) {
            if (isCurrent(myGeneration)) {
                onError(e);
                setState(myGeneration, ConnectionState.Disconnected);
            }
            return;
        }
        synchronized (this) {
            if (generation != myGeneration) {
                return;
            }
            connectionId = id;
        }
        setState(myGeneration, ConnectionState.Connected);

        int failures = 0;
        while (isCurrent(myGeneration)) {
            try {
                String answer = send("GET", "poll?connectionId=" + encode(id), null, true);
                if (!isCurrent(myGeneration)) {
                    return;
                }
                if (failures > 0) {
                    failures = 0;
                    setState(myGeneration, ConnectionState.Connected);
                }
                dispatch(answer);
            } catch (Exception e) {
                if (!isCurrent(myGeneration)) {
                    return;
                }
                onError(e);
                if (e instanceof ConnectionGoneException || ++failures > RECONNECT_TRIES) {
                    synchronized (this) {
                        if (generation == myGeneration) {
                            connectionId = null;
                        }
                    }
                    setState(myGeneration, ConnectionState.Disconnected);
                    return;
                }
                setState(myGeneration, ConnectionState.Reconnecting);
                try {
                    Thread.sleep(RECONNECT_DELAY_MS);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    private void dispatch(String answer) {
        JsonArray events = JsonParser.parseString(answer).getAsJsonArray();
        for (JsonElement element : events) {
            JsonObject event = element.getAsJsonObject();
            String hubName = event.get("hub").getAsString();
            String method = event.get("method").getAsString();
            JsonArray args = event.has("args") && event.get("args").isJsonArray() ? event.getAsJsonArray("args") : new JsonArray();
            HubProxy proxy;
            synchronized (this) {
                proxy = proxies.get(hubName.toLowerCase(Locale.US));
            }
            log("event " + hubName + "." + method + " " + args, LogLevel.Verbose);
            if (proxy != null) {
                try {
                    proxy.dispatch(method, args);
                } catch (RuntimeException e) {
                    onError(e);
                }
            }
        }
    }

    private String send(String verb, String path, String content, boolean poll) throws IOException {
        Request request = new Request(verb, url + path, content);
        if (tokenHub != null) {
            request.addHeader("Authorization", tokenHub);
        }
        if (credentials != null) {
            credentials.prepareRequest(request);
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(poll ? 90000 : 30000);
            connection.setRequestMethod(verb);
            List<Map.Entry<String, String>> all = new ArrayList<Map.Entry<String, String>>();
            synchronized (headers) {
                all.addAll(new HashMap<String, String>(headers).entrySet());
            }
            all.addAll(request.getHeaders().entrySet());
            for (Map.Entry<String, String> header : all) {
                if (header.getKey() != null && header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (poll) {
                synchronized (this) {
                    polling = connection;
                }
            }
            if (content != null) {
                byte[] bytes = content.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                out.write(bytes);
                out.close();
            }
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new IOException("No authentication challenges found");
            }
            if (code == HttpURLConnection.HTTP_GONE) {
                throw new ConnectionGoneException("The server no longer knows this connection");
            }
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + verb + " " + path);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int read;
            while ((read = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, read);
            }
            in.close();
            return buffer.toString("UTF-8");
        } finally {
            if (poll) {
                synchronized (this) {
                    if (polling == connection) {
                        polling = null;
                    }
                }
            }
        }
    }

    private synchronized boolean isCurrent(int myGeneration) {
        return generation == myGeneration;
    }

    /** myGeneration -1 always applies (disconnect). The callback runs outside the lock. */
    private void setState(int myGeneration, ConnectionState newState) {
        ConnectionState oldState;
        synchronized (this) {
            if (myGeneration != -1 && myGeneration != generation) {
                return;
            }
            oldState = state;
            if (oldState == newState) {
                return;
            }
            state = newState;
        }
        log("state " + oldState + " -> " + newState, LogLevel.Information);
        if (stateChangedCallback != null) {
            stateChangedCallback.stateChanged(oldState, newState);
        }
    }

    private void onError(Throwable error) {
        log("error " + error, LogLevel.Critical);
        if (errorCallback != null) {
            errorCallback.onError(error);
        }
    }

    private void log(String message, LogLevel level) {
        if (logger != null) {
            logger.log(message, level);
        }
    }

    private static String encode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8");
    }

    private static ThreadFactory daemon(final String name) {
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, name);
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    private static class ConnectionGoneException extends IOException {
        ConnectionGoneException(String message) {
            super(message);
        }
    }
}
