// Stand-in for the SignalR Java client (microsoft.aspnet.signalr.client.http): one HTTP request of the
// stub server's transport, whose headers Credentials may add to.
package microsoft.aspnet.signalr.client.http;

import java.util.HashMap;
import java.util.Map;

public class Request {

    private final String verb;
    private final String url;
    private final String content;
    private final Map<String, String> headers = new HashMap<String, String>();

    public Request(String verb, String url, String content) {
        this.verb = verb;
        this.url = url;
        this.content = content;
    }

    public String getVerb() {
        return verb;
    }

    public String getUrl() {
        return url;
    }

    public String getContent() {
        return content;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }
}
