// Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client.transport): the server's answer to connect was unusable.
package microsoft.aspnet.signalr.client.transport;

public class NegotiationException extends Exception {

    public NegotiationException(String message, Throwable cause) {
        super(message, cause);
    }
}
