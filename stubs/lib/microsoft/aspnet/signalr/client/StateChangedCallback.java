// Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client): receives connection state changes.
package microsoft.aspnet.signalr.client;

public interface StateChangedCallback {

    void stateChanged(ConnectionState oldState, ConnectionState newState);
}
