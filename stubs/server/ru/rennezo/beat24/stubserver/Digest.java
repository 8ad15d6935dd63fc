// Stand-in for the bank server's digest check, as api.DigestAuth computes it:
// HA1 = md5(user:realm:md5(password{salt})), HA2 = md5("GET:"+url) or md5("POST:"+url+":"+md5(body)),
// response = md5(HA1:nonce:nc:cnonce:qop:HA2), url being the absolute URL the client requested.
// No or an unknown/expired nonce: 401 with one challenge. A known nonce with a wrong response: 200 {"success":false}.
package ru.rennezo.beat24.stubserver;

import com.google.gson.JsonObject;

import java.net.URI;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Digest {

    /** The client reuses a nonce for 15 minutes; several stay valid at once. */
    static final long NONCE_LIFETIME_MS = 30 * 60 * 1000L;
    static final String DEFAULT_REALM = "beat24";

    private static final Pattern FIELD = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, Long> nonces = new LinkedHashMap<String, Long>();

    private Digest() {
    }

    static final class Outcome {
        /** Set when the answer must be 401 with this WWW-Authenticate value. */
        String challenge;
        boolean valid;
        String login;
        String message;
    }

    /** Called under StubServer.LOCK. */
    static Outcome check(StubServer.Call call) {
        Outcome outcome = new Outcome();
        String header = call.header("Authorization");
        Map<String, String> fields = parse(header);
        String username = fields.get("username");
        outcome.login = username;
        boolean digest = header != null && header.regionMatches(true, 0, "Digest ", 0, 7);
        if (!digest || !nonceValid(fields.get("nonce")) || fields.get("response") == null) {
            outcome.challenge = challenge(username);
            return outcome;
        }
        JsonObject client = StubServer.client(username);
        if (client == null) {
            outcome.message = "Неверный логин или пароль";
            return outcome;
        }
        String ha1 = md5(username + ":" + realm(client) + ":" + md5(client.get("Password").getAsString() + "{" + salt(username, client) + "}"));
        String requested = fullUrl(call);
        boolean matched = fields.get("response").equalsIgnoreCase(expected(ha1, fields, call, requested));
        String sentUri = fields.get("uri");
        if (!matched && sentUri != null && !sentUri.equals(requested) && sameResource(sentUri, requested)) {
            // the client library may have normalized the URL it sent; the client hashed the one it was given
            matched = fields.get("response").equalsIgnoreCase(expected(ha1, fields, call, sentUri));
        }
        if (!matched) {
            if (sentUri != null && !sentUri.equals(requested)) {
                StubServer.log("digest: uri in header " + sentUri + " differs from the request " + requested);
            }
            outcome.message = "Неверный логин или пароль";
            return outcome;
        }
        outcome.valid = true;
        outcome.login = client.get("Login").getAsString();
        return outcome;
    }

    private static String expected(String ha1, Map<String, String> fields, StubServer.Call call, String url) {
        boolean post = !"GET".equalsIgnoreCase(call.method) && call.body != null && !call.body.isEmpty();
        String ha2 = post ? md5("POST:" + url + ":" + md5(call.body)) : md5("GET:" + url);
        return md5(ha1 + ":" + fields.get("nonce") + ":" + fields.get("nc") + ":" + fields.get("cnonce") + ":" + fields.get("qop") + ":" + ha2);
    }

    /** The absolute URL as the client wrote it: http:// + Host + the raw path and query of the request line. */
    static String fullUrl(StubServer.Call call) {
        URI uri = call.exchange.getRequestURI();
        if (uri.isAbsolute()) {
            return uri.toString();
        }
        return call.baseUrl.substring(0, call.baseUrl.length() - 1) + uri.toString();
    }

    private static boolean sameResource(String a, String b) {
        try {
            URI x = URI.create(a);
            URI y = URI.create(b);
            return URLDecoder.decode(String.valueOf(x.getRawPath()), "UTF-8").replaceAll("/+", "/")
                    .equalsIgnoreCase(URLDecoder.decode(String.valueOf(y.getRawPath()), "UTF-8").replaceAll("/+", "/"))
                    && URLDecoder.decode(String.valueOf(x.getRawQuery()), "UTF-8")
                    .equals(URLDecoder.decode(String.valueOf(y.getRawQuery()), "UTF-8"));
        } catch (Exception e) {
            return false;
        }
    }

    private static String challenge(String username) {
        long now = System.currentTimeMillis();
        for (Iterator<Map.Entry<String, Long>> it = nonces.entrySet().iterator(); it.hasNext(); ) {
            if (now - it.next().getValue() > NONCE_LIFETIME_MS) {
                it.remove();
            }
        }
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String nonce = hex(bytes);
        nonces.put(nonce, now);
        JsonObject client = StubServer.client(username);
        return "Digest realm=\"" + realm(client) + "\", nonce=\"" + nonce + "\", salt=\"" + salt(username, client) + "\", qop=\"auth\"";
    }

    private static boolean nonceValid(String nonce) {
        Long issued = nonce != null ? nonces.get(nonce) : null;
        return issued != null && System.currentTimeMillis() - issued <= NONCE_LIFETIME_MS;
    }

    private static String realm(JsonObject client) {
        if (client != null && client.has("Realm")) {
            return client.get("Realm").getAsString();
        }
        JsonObject seed = StubServer.seed();
        return seed != null && seed.has("realm") ? seed.get("realm").getAsString() : DEFAULT_REALM;
    }

    /** The client's fixed salt; an unknown user gets a steady made-up one, so the check fails only at the digest. */
    private static String salt(String username, JsonObject client) {
        if (client != null && client.has("Salt")) {
            return client.get("Salt").getAsString();
        }
        return md5("salt:" + (username == null ? "" : username.toLowerCase())).substring(0, 12);
    }

    private static Map<String, String> parse(String header) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        if (header != null) {
            Matcher m = FIELD.matcher(header);
            while (m.find()) {
                fields.put(m.group(1).toLowerCase(), m.group(2) != null ? m.group(2) : m.group(3));
            }
        }
        return fields;
    }

    static String md5(String input) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(input.getBytes("UTF-8")));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }
}
