// Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client.hubs): one hub of a HubConnection;
// sends invocations through it and hands the hub's events to the handlers given to on(...).
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class HubProxy {

    private final HubConnection connection;
    private final String hubName;
    private final Gson gson = new Gson();
    /** One handler per event name (lower case); registering again replaces it. */
    private final Map<String, Subscription> subscriptions = new HashMap<String, Subscription>();

    HubProxy(HubConnection connection, String hubName) {
        this.connection = connection;
        this.hubName = hubName;
    }

    String getHubName() {
        return hubName;
    }

    /** Sends the call in the background, in order; a failure goes to the connection's ErrorCallback. */
    public void invoke(String method, Object... args) {
        // Returns nothing, while the library's invoke returns a SignalRFuture that the caller can
        // wait on or give error handlers; here the outcome shows only through the connection.
        connection.invoke(hubName, method, args);
    }

    public <E1> void on(String eventName, final SubscriptionHandler1<E1> handler, Class<E1> parameter1) {
        subscribe(eventName, new Action() {
            @SuppressWarnings("unchecked")
            @Override
            public void run(Object[] p) {
                handler.run((E1) p[0]);
            }
        }, parameter1);
    }

    public <E1, E2> void on(String eventName, final SubscriptionHandler2<E1, E2> handler, Class<E1> parameter1, Class<E2> parameter2) {
        subscribe(eventName, new Action() {
            @SuppressWarnings("unchecked")
            @Override
            public void run(Object[] p) {
                handler.run((E1) p[0], (E2) p[1]);
            }
        }, parameter1, parameter2);
    }

    public <E1, E2, E3> void on(String eventName, final SubscriptionHandler3<E1, E2, E3> handler, Class<E1> parameter1, Class<E2> parameter2, Class<E3> parameter3) {
        subscribe(eventName, new Action() {
            @SuppressWarnings("unchecked")
            @Override
            public void run(Object[] p) {
                handler.run((E1) p[0], (E2) p[1], (E3) p[2]);
            }
        }, parameter1, parameter2, parameter3);
    }

    public <E1, E2, E3, E4> void on(String eventName, final SubscriptionHandler4<E1, E2, E3, E4> handler, Class<E1> parameter1, Class<E2> parameter2, Class<E3> parameter3, Class<E4> parameter4) {
        subscribe(eventName, new Action() {
            @SuppressWarnings("unchecked")
            @Override
            public void run(Object[] p) {
                handler.run((E1) p[0], (E2) p[1], (E3) p[2], (E4) p[3]);
            }
        }, parameter1, parameter2, parameter3, parameter4);
    }

    private synchronized void subscribe(String eventName, Action action, Class<?>... types) {
        // The library keeps every handler registered for an event name and calls each of them;
        // here a second on(...) for the same name drops the first handler.
        subscriptions.put(eventName.toLowerCase(Locale.US), new Subscription(action, types));
    }

    /** Called on the poll thread: converts the event's arguments with Gson to the handler's classes. */
    void dispatch(String eventName, JsonArray args) {
        Subscription subscription;
        synchronized (this) {
            subscription = subscriptions.get(eventName.toLowerCase(Locale.US));
        }
        if (subscription == null) {
            return;
        }
        Object[] values = new Object[subscription.types.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = args != null && i < args.size() ? gson.fromJson(args.get(i), subscription.types[i]) : null;
        }
        subscription.action.run(values);
    }

    private interface Action {
        void run(Object[] p);
    }

    private static class Subscription {
        final Action action;
        final Class<?>[] types;

        Subscription(Action action, Class<?>[] types) {
            this.action = action;
            this.types = types;
        }
    }
}
