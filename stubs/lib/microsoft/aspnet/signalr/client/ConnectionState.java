// Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client): the states a connection reports.
package microsoft.aspnet.signalr.client;

public enum ConnectionState {
    Connecting,
    Connected,
    Reconnecting,
    Disconnected
}
