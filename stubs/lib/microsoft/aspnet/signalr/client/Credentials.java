// Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client): lets the caller add headers to every request.
package microsoft.aspnet.signalr.client;

import microsoft.aspnet.signalr.client.http.Request;

public interface Credentials {

    void prepareRequest(Request request);
}
