// Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client): the level of a log line.
package microsoft.aspnet.signalr.client;

public enum LogLevel {
    Critical,
    Information,
    Verbose
}
