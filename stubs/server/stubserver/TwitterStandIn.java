// Stand-in for Twitter's API, the sign-in and posting service that twitter4j reaches at api.twitter.com:
// the requests for api.twitter.com that StubServer's HTTPS server hands it.
// OAuth 1.0a request and access tokens, the sign-in page a person would use (signing in as data.json's
// "twitter" account), and statuses posted with an access token it issued.
package stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Gathers each request's parameters from the query string, the OAuth Authorization header and the
 * form or multipart body into one map, then dispatches on the path. A request token first stores
 * its callback. The authorize page then adds a verifier. The access-token step needs that
 * verifier, drops the request token and issues an access token. Status updates are accepted only
 * with an issued access token, and their text is added to statuses.
 */
public class TwitterStandIn implements HttpHandler {
    /** The texts of the statuses posted, for tests. */
    public static final List<String> statuses = Collections.synchronizedList(new ArrayList<String>());
    /** Request token -> {secret, callback, verifier issued by the sign-in page}. */
    private static final Map<String, String[]> requestTokens = new ConcurrentHashMap<String, String[]>();
    /** Access token -> secret. */
    private static final Map<String, String> accessTokens = new ConcurrentHashMap<String, String>();
    private static final AtomicLong statusIds = new AtomicLong(1000);

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new HashMap<String, String>();
        form(p, ex.getRequestURI().getRawQuery(), "&");
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) form(p, auth.substring(6).replace("\"", ""), ",");
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (type != null && type.startsWith("multipart/form-data")) multipart(p, body, type.substring(type.indexOf("boundary=") + 9));
        else form(p, new String(body, StandardCharsets.UTF_8), "&");
        String token = p.get("oauth_token");

        if (path.equals("/oauth/request_token")) {
            String[] request = {StubServer.newId(), p.get("oauth_callback"), null};
            String issued = StubServer.newId();
            requestTokens.put(issued, request);
            send(ex, 200, "text/plain", "oauth_token=" + issued + "&oauth_token_secret=" + request[0] + "&oauth_callback_confirmed=true");
        } else if (path.equals("/oauth/authorize") && token != null && requestTokens.containsKey(token)) {
            String[] request = requestTokens.get(token);
            request[2] = StubServer.newId();
            String link = request[1] + (request[1].contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + request[2];
            send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Sign in as @" + account().get("screen_name").getAsString()
                    + "</p><a href=\"" + link + "\">Authorize app</a></body></html>");
        } else if (path.equals("/oauth/access_token")) {
            String[] request = token == null ? null : requestTokens.get(token);
            if (request == null || request[2] == null || !request[2].equals(p.get("oauth_verifier"))) {
                send(ex, 401, "text/plain", "Invalid request token.");
                return;
            }
            requestTokens.remove(token);
            String issued = StubServer.newId(), secret = StubServer.newId();
            accessTokens.put(issued, secret);
            send(ex, 200, "text/plain", "oauth_token=" + issued + "&oauth_token_secret=" + secret + "&user_id="
                    + account().get("id").getAsString() + "&screen_name=" + account().get("screen_name").getAsString());
        } else if (path.equals("/1.1/statuses/update.json") || path.equals("/1.1/statuses/update_with_media.json")) {
            // Unlike Twitter, which checks each request's OAuth signature, timestamp and nonce and
            // answers 401 when they fail, this stub never reads oauth_signature or any secret; it
            // only checks that the token was issued here.
            if (token == null || !accessTokens.containsKey(token)) {
                send(ex, 401, "application/json", "{\"errors\":[{\"message\":\"Invalid or expired token\",\"code\":89}]}");
                return;
            }
            String text = p.get("status");
            statuses.add(text);
            SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
            date.setTimeZone(TimeZone.getTimeZone("UTC"));
            JsonObject status = new JsonObject();
            status.addProperty("created_at", date.format(new Date()));
            status.addProperty("id", statusIds.incrementAndGet());
            status.addProperty("text", text);
            status.add("user", account());
            send(ex, 200, "application/json; charset=utf-8", status.toString());
        } else {
            send(ex, 404, "application/json", "{\"errors\":[{\"message\":\"Sorry, that page does not exist\",\"code\":34}]}");
        }
    }

    /** The account that signs in at the sign-in page: data.json's "twitter" (a user object). */
    private static JsonObject account() {
        return StubServer.data.getAsJsonObject("twitter");
    }

    static void form(Map<String, String> p, String text, String separator) {
        if (text == null) return;
        for (String pair : text.split(separator)) {
            int i = pair.indexOf('=');
            if (i > 0) p.put(pair.substring(0, i).trim(), URLDecoder.decode(pair.substring(i + 1).trim(), StandardCharsets.UTF_8));
        }
    }

    /** The text fields of a multipart/form-data body (file parts, such as the picture, are left out). */
    static void multipart(Map<String, String> p, byte[] body, String boundary) {
        Pattern name = Pattern.compile("name=\"([^\"]*)\"");
        for (String part : new String(body, StandardCharsets.ISO_8859_1).split("--" + Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            String headers = start < 0 ? "" : part.substring(0, start);
            Matcher m = name.matcher(headers);
            if (!m.find() || headers.contains("filename=")) continue;
            String content = part.substring(start + 4, Math.max(start + 4, part.length() - 2));
            p.put(m.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        StubServer.send(ex, code, type, text.getBytes(StandardCharsets.UTF_8));
    }
}
