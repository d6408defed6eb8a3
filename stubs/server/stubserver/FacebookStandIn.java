// Stand-in for Facebook's sign-in dialog (m.facebook.com) and Graph API (graph.facebook.com), the sign-in
// and posting service that the Facebook SDK reaches: the requests for those hosts that StubServer's HTTPS
// server hands it. The dialog's page signs in as data.json's "facebook" account with the scope asked;
// with a token it issued, /me, /me/permissions and posts to the feed (with a publish permission), one by one
// or in a batch.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

public class FacebookStandIn implements HttpHandler {
    /** The posts kept, each with its message, link, name and picture, for tests. */
    public static final List<JsonObject> posts = Collections.synchronizedList(new ArrayList<JsonObject>());
    /** The access tokens issued by the dialog -> the scope each grants once the app uses it. */
    private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    /** The permissions the account has granted the app, through any of its tokens. */
    private static final Set<String> granted = Collections.synchronizedSet(new LinkedHashSet<String>());

    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new HashMap<String, String>();
        TwitterStandIn.form(p, ex.getRequestURI().getRawQuery(), "&");
        byte[] body = ex.getRequestBody().readAllBytes();
        if (body.length > 0 && "gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) // a GET says gzip too
            body = new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) TwitterStandIn.multipart(p, body, type.substring(type.indexOf("boundary=") + 9));
        else TwitterStandIn.form(p, new String(body, StandardCharsets.UTF_8), "&");

        if (path.equals("/v2.2/dialog/oauth")) {
            // Any client_id and redirect_uri are accepted, unlike Facebook, which checks them
            // against the app.
            String scope = p.containsKey("scope") ? p.get("scope") : "public_profile", token = StubServer.newId();
            tokens.put(token, scope);
            String name = account().get("name").getAsString();
            TwitterStandIn.send(ex, 200, "text/html; charset=utf-8", "<html><body><p>Log in as " + name + "</p><a href=\"" + p.get("redirect_uri")
                    + "#access_token=" + token + "&expires_in=5184000&granted_scopes=" + scope + "\">Continue as " + name
                    + "</a> <a href=\"fbconnect://cancel\">Cancel</a></body></html>");
        } else if (path.equals("/") && p.containsKey("batch")) {
            JsonArray replies = new JsonArray();
            for (JsonElement e : JsonParser.parseString(p.get("batch")).getAsJsonArray()) {
                // Only relative_url is read: unlike the Graph API, each item's method and body and
                // the batch's own access_token are not applied.
                URI request = URI.create("/" + e.getAsJsonObject().get("relative_url").getAsString());
                Map<String, String> q = new HashMap<String, String>();
                TwitterStandIn.form(q, request.getRawQuery(), "&");
                JsonObject answer = answer(request.getPath(), q), reply = new JsonObject();
                reply.addProperty("code", status(answer));
                reply.addProperty("body", body(answer, request.getPath()));
                replies.add(reply);
            }
            TwitterStandIn.send(ex, 200, "application/json; charset=utf-8", replies.toString());
        } else {
            JsonObject answer = answer(path, p);
            TwitterStandIn.send(ex, status(answer), "application/json; charset=utf-8", body(answer, path));
        }
    }

    /** The Graph API's answer to a path with its parameters: a result, an error, or null for an unknown path. */
    private static JsonObject answer(String path, Map<String, String> p) {
        String scope = p.containsKey("access_token") ? tokens.get(p.get("access_token")) : null;
        boolean known = scope != null;
        if (known) granted.addAll(Arrays.asList(scope.split(",")));
        if (path.equals("/v2.2/me")) return known ? account() : error("Invalid OAuth access token.", 190);
        if (path.equals("/v2.2/me/permissions")) {
            if (!known) return error("Invalid OAuth access token.", 190);
            JsonArray data = new JsonArray();
            synchronized (granted) {
                for (String permission : granted) {
                    JsonObject o = new JsonObject();
                    o.addProperty("permission", permission);
                    o.addProperty("status", "granted");
                    data.add(o);
                }
            }
            JsonObject o = new JsonObject();
            o.add("data", data);
            return o;
        }
        if (path.matches("/v2\\.2/[^/]+/feed")) {
            if (!known || !(granted.contains("publish_actions") || granted.contains("publish_stream")))
                return error("(#200) The user hasn't authorized the application to perform this action", 200);
            JsonObject post = new JsonObject();
            for (String key : new String[] {"message", "link", "name", "picture"})
                if (p.containsKey(key)) post.addProperty(key, p.get(key));
            posts.add(post);
            JsonObject o = new JsonObject();
            // For /v2.2/me/feed the first post kept gives "me_1"; Facebook puts the user's id
            // there, not the path's.
            o.addProperty("id", path.split("/")[2] + "_" + posts.size());
            return o;
        }
        return null;
    }

    private static int status(JsonObject answer) {
        return answer == null ? 404 : answer.has("error") ? 400 : 200;
    }

    /** The answer's text; for an unknown path, the error. */
    private static String body(JsonObject answer, String path) {
        return (answer == null ? error("Unknown path components: " + path, 2500) : answer).toString();
    }

    private static JsonObject error(String message, int code) {
        JsonObject error = new JsonObject(), o = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", "OAuthException");
        error.addProperty("code", code);
        o.add("error", error);
        return o;
    }

    /** The account that signs in at the dialog: data.json's "facebook" ({id, name}). */
    private static JsonObject account() {
        return StubServer.data.getAsJsonObject("facebook");
    }
}
