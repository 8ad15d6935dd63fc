// Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client): receives connection errors.
package microsoft.aspnet.signalr.client;

public interface ErrorCallback {

    void onError(Throwable error);
}
