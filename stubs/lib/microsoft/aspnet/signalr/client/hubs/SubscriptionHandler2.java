// Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client.hubs): a handler of a hub event with 2 arguments.
package microsoft.aspnet.signalr.client.hubs;

public interface SubscriptionHandler2<E1, E2> {

    void run(E1 p1, E2 p2);
}
