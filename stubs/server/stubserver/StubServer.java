// Stand-in for the app's server (the API in shared/api.md): a JDK HttpServer on port 80 of the
// address that stubs/hosts gives its host names (127.0.0.1), serving config, membership, lists,
// search, favourites, scan look-ups, share logs, pages and images from stubs/server/data.json.
// Its start also starts an HTTPS server on port 443 of 127.0.0.1 (api.twitter.com, graph.facebook.com and
// m.facebook.com in stubs/hosts), with the self-signed key in stubs/server/https.p12 (the JVM trusts it
// through surefire's javax.net.ssl.trustStore), that hands each request to the stand-in of its Host header:
// TwitterStandIn or FacebookStandIn; and it gives https URLs HttpsStreamHandler's connections.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer implements HttpHandler {
    /** The data of stubs/server/data.json, loaded by the first start; tests may change it. */
    public static JsonObject data;
    /** One "METHOD path[?query] body" line per request (images left out), for tests. */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /** Issued tokens: Token -> {UserID, DeviceID of the login}. */
    public static final Map<String, String[]> tokens = new ConcurrentHashMap<String, String[]>();
    private static HttpServer server;
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Starts the server once per JVM; does nothing if it runs or the port is taken. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            if (data == null)
                data = JsonParser.parseReader(new FileReader("stubs/server/data.json", StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Threads inherit the daemon flag, so the server's own dispatcher thread is made by a daemon.
        final ThreadFactory daemons = new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        };
        Thread t = daemons.newThread(new Runnable() {
            public void run() {
                try {
                    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("webapp.appvendor.example"), 80), 0);
                    s.createContext("/", new StubServer());
                    s.setExecutor(Executors.newCachedThreadPool(daemons));
                    s.start();
                    server = s;
                    HttpsStreamHandler.install();
                    startHttps(daemons);
                } catch (BindException e) {
                    // another instance serves the port
                } catch (IOException | GeneralSecurityException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static void startHttps(ThreadFactory daemons) throws IOException, GeneralSecurityException {
        char[] password = "stubserver".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server/https.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("api.twitter.com"), 443), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        final HttpHandler twitter = new TwitterStandIn(), facebook = new FacebookStandIn();
        s.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                (ex.getRequestHeaders().getFirst("Host").startsWith("api.twitter.com") ? twitter : facebook).handle(ex);
            }
        });
        s.setExecutor(Executors.newCachedThreadPool(daemons));
        s.start();
    }

    /** Stops the server (a test of the app with its server down). */
    public static synchronized void stop() {
        if (server != null) server.stop(0);
        server = null;
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath(), query = uri.getRawQuery();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie == null || !cookie.contains("ASP.NET_SessionId="))
                ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + newId() + "; Path=/");
            if (path.startsWith("/img/")) {
                BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
                java.awt.Graphics g = img.getGraphics();
                g.setColor(new Color(path.hashCode() & 0xFFFFFF));
                g.fillRect(0, 0, 64, 64);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(img, "png", png);
                send(ex, 200, "image/png", png.toByteArray());
                return;
            }
            log.add(ex.getRequestMethod() + " " + path + (query == null ? "" : "?" + query) + " " + body);
            JsonObject p = params(query, body);
            JsonObject reply;
            synchronized (StubServer.class) {
                reply = answer(path, p);
            }
            if (reply != null) {
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (ex.getRequestMethod().equals("GET") && !path.endsWith(".json")) {
                String name = path.replace("&", "&amp;").replace("<", "&lt;");
                send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + name + "</title></head><body><h1>"
                        + name + "</h1></body></html>").getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "application/json; charset=utf-8", "{\"Result\":\"FAIL\",\"Message\":\"Not found\"}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8", "{\"Result\":\"FAIL\",\"Message\":\"Server error\"}".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** The query's and the JSON body's fields as one object of strings. */
    private static JsonObject params(String query, String body) {
        JsonObject p = new JsonObject();
        if (query != null) {
            for (String pair : query.split("&")) {
                int i = pair.indexOf('=');
                if (i > 0) p.addProperty(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        JsonElement json = body.trim().isEmpty() ? null : JsonParser.parseString(body);
        if (json != null && json.isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject().entrySet())
                p.addProperty(e.getKey(), e.getValue().getAsString());
        }
        return p;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject result(String result) {
        JsonObject o = new JsonObject();
        o.addProperty("Result", result);
        return o;
    }

    private static JsonObject list(boolean success, JsonArray results) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        o.add("results", results);
        return o;
    }

    private static JsonObject answer(String path, JsonObject p) {
        String api = path.replaceFirst("^/[a-z]{2}-[A-Z]{2}/", "/");
        if (path.equals("/apps/Common/Android/GetNewConfig.json")) return data.getAsJsonObject("config");
        if (api.equals("/SendDeviceInfo.ashx"))
            return result(str(p, "DeviceID").isEmpty() ? "FAIL" : "SUCCESS");
        if (api.equals("/SendPushNotificationID.ashx"))
            return result(str(p, "DeviceID").isEmpty() || str(p, "PushID").isEmpty() ? "FAIL" : "SUCCESS");
        if (api.equals("/GetPageByQR.ashx")) return byQR(str(p, "QRString"));
        if (api.equals("/GetPageByImarker.ashx")) {
            JsonElement page = data.getAsJsonObject("imarkers").get(String.valueOf(imarkerId(str(p, "eImarkerID"))));
            return page == null ? scan("NOT_FOUND", "") : scan("URL", page.getAsString());
        }
        if (api.equals("/Api/Login.ashx")) {
            JsonObject m = find(data.getAsJsonArray("members"), "Username", str(p, "Username"));
            String password = decrypt(str(p, "ePassword"), str(p, "DeviceID"));
            return login(m != null && str(m, "Password").equals(password) ? m : null, str(p, "DeviceID"));
        }
        if (api.equals("/Api/LoginByFB.ashx") || api.equals("/Api/LoginByWeibo.ashx")) {
            String kind = api.contains("FB") ? "FB" : "Weibo";
            String id = str(p, kind + "ID");
            boolean ok = !id.isEmpty() && !str(p, kind + "AccessToken").isEmpty();
            return login(ok ? find(data.getAsJsonArray("members"), kind + "ID", id) : null, str(p, "DeviceID"));
        }
        if (api.equals("/Api/ResendActivation.ashx")) {
            JsonObject m = find(data.getAsJsonArray("members"), "Username", str(p, "Username"));
            return result(m != null && !m.get("Activated").getAsBoolean() ? "SUCCESS" : "FAIL");
        }
        if (api.equals("/Api/Logout.ashx")) {
            String token = checkToken(p);
            if (token == null) return result("FAIL");
            tokens.remove(token);
            return result("SUCCESS");
        }
        if (api.equals("/Api/RenewToken.ashx")) {
            String token = checkToken(p);
            if (token == null) return result("FAIL");
            JsonObject o = result("SUCCESS");
            o.addProperty("Token", token);
            o.addProperty("ExpiryDateTime", expiry());
            return o;
        }
        if (api.equals("/Api/GetFavorite.ashx") || api.equals("/Api/SetFavorite.ashx")) {
            JsonObject m = member(p);
            String node = str(p, "NodeID");
            if (api.contains("Get")) {
                JsonObject o = result(m == null ? "FAIL" : "SUCCESS");
                o.addProperty("Favorite", m != null && m.getAsJsonArray("Favourites").contains(new JsonPrimitive(node)));
                return o;
            }
            if (m == null || node.isEmpty()) {
                JsonObject o = result("FAIL");
                o.addProperty("Message", "Please log in again.");
                return o;
            }
            JsonArray favs = m.getAsJsonArray("Favourites");
            favs.remove(new JsonPrimitive(node));
            if (str(p, "SetFavorite").equals("true")) favs.add(node);
            return result("SUCCESS");
        }
        if (path.matches("/[a-z]{2}-[A-Z]{2}/Home/List")) {
            JsonObject grid = data.getAsJsonObject("grids").getAsJsonObject(str(p, "NodeID"));
            JsonObject o = new JsonObject();
            o.addProperty("Result", true);
            JsonArray pages = grid == null ? new JsonArray() : grid.getAsJsonArray("Pages");
            o.addProperty("Title", grid == null ? "" : str(grid, "Title"));
            o.addProperty("Message", grid == null ? "No content." : "");
            o.addProperty("TotalPageCount", pages.size());
            o.addProperty("PageCount", pages.size());
            o.addProperty("LastPage", pages.size());
            o.addProperty("End", true);
            if (grid != null) o.add("Pages", pages);
            return o;
        }
        if (api.equals("/Offer/IndustryAPI")) return list(data.has("industries"), data.getAsJsonArray("industries"));
        if (api.equals("/Offer/OfferListAPI") || api.equals("/Merchant/MerchantListAPI")) {
            boolean offers = api.startsWith("/Offer");
            JsonArray items = data.getAsJsonArray(offers ? "offers" : "merchants"), page = new JsonArray();
            String industry = str(p, "industry");
            int offset = str(p, "offset").isEmpty() ? 0 : Integer.parseInt(str(p, "offset"));
            int limit = str(p, "limit").isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(str(p, "limit"));
            int n = 0;
            for (JsonElement e : items) {
                if (!industry.isEmpty() && !industry.equals(str(e.getAsJsonObject(), "Industry"))) continue;
                if (n >= offset && page.size() < limit) page.add(e);
                n++;
            }
            JsonObject o = list(true, page);
            if (offers) o.add("banners", data.getAsJsonArray("banners"));
            return o;
        }
        if (api.equals("/Merchant/MerchantAPI") || api.equals("/Offer/OfferInMerchantAPI")) {
            boolean merchant = api.startsWith("/Merchant");
            JsonArray found = new JsonArray();
            for (JsonElement e : data.getAsJsonArray(merchant ? "merchants" : "offers"))
                if (str(e.getAsJsonObject(), merchant ? "NodeId" : "Merchant").equalsIgnoreCase(str(p, "id"))) found.add(e);
            return list(true, found);
        }
        if (api.equals("/Offer/SearchOffer") || api.equals("/Merchant/SearchMerchant")) {
            String q = str(p, "query").trim().toLowerCase();
            JsonArray found = new JsonArray();
            for (JsonElement e : data.getAsJsonArray(api.startsWith("/Offer") ? "offers" : "merchants")) {
                JsonObject o = e.getAsJsonObject();
                if ((str(o, "Title") + "\n" + str(o, "PageTitle") + "\n" + str(o, "PostTitle")).toLowerCase().contains(q)) found.add(o);
            }
            return list(true, found);
        }
        if (api.equals("/My/FavouritesAPI")) {
            JsonObject m = member(p);
            JsonArray favs = new JsonArray();
            if (m != null) {
                for (JsonElement id : m.getAsJsonArray("Favourites")) {
                    JsonObject item = find(data.getAsJsonArray("offers"), "NodeId", id.getAsString());
                    if (item == null) item = find(data.getAsJsonArray("merchants"), "NodeId", id.getAsString());
                    JsonObject f = new JsonObject();
                    f.addProperty("Title", item == null ? "#" + id.getAsString() : str(item, "Title"));
                    if (item != null) f.addProperty("Thumbnail", item.has("Logo") ? str(item, "Logo") : str(item, "PostImage"));
                    f.addProperty("Link", item == null ? "/zh-HK/Page/" + id.getAsString() : str(item, "Link"));
                    favs.add(f);
                }
            }
            return list(m != null, favs);
        }
        if (api.matches("/Share/(Email|Facebook|Others|Twitter|Weibo)/\\d+")) return result("SUCCESS");
        return null;
    }

    private static JsonObject find(JsonArray items, String key, String value) {
        for (JsonElement e : items)
            if (!value.isEmpty() && str(e.getAsJsonObject(), key).equalsIgnoreCase(value)) return e.getAsJsonObject();
        return null;
    }

    private static JsonObject login(JsonObject member, String deviceId) {
        if (member == null) return result("FAIL");
        if (!member.get("Activated").getAsBoolean()) return result("NOT_ACTIVATED");
        String token = newId();
        tokens.put(token, new String[] {str(member, "UserID"), deviceId});
        JsonObject o = result("SUCCESS");
        o.addProperty("Token", token);
        o.addProperty("UserID", str(member, "UserID"));
        o.addProperty("ExpiryDateTime", expiry());
        return o;
    }

    private static String expiry() {
        return String.valueOf(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
    }

    static String newId() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** The issued token that the request's eToken carries for its UserID, or null. */
    private static String checkToken(JsonObject p) {
        for (Map.Entry<String, String[]> e : tokens.entrySet())
            if (e.getValue()[0].equals(str(p, "UserID")) && e.getKey().equals(decrypt(str(p, "eToken"), e.getValue()[1])))
                return e.getKey();
        return null;
    }

    private static JsonObject member(JsonObject p) {
        return checkToken(p) == null ? null : find(data.getAsJsonArray("members"), "UserID", str(p, "UserID"));
    }

    /** ivText (24 chars of Base64) + Base64 of AES/CBC/PKCS5Padding, key = DeviceID's ASCII bytes padded to 32. */
    static String decrypt(String text, String deviceId) {
        try {
            text = text.replace(' ', '+');
            byte[] key = Arrays.copyOf(deviceId.replace(' ', '+').getBytes(StandardCharsets.US_ASCII), 32);
            Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                    new IvParameterSpec(Base64.getMimeDecoder().decode(text.substring(0, 24))));
            return new String(c.doFinal(Base64.getMimeDecoder().decode(text.substring(24))), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonObject scan(String type, String content) {
        JsonObject o = new JsonObject();
        o.addProperty("Type", type);
        o.addProperty("Content", content);
        return o;
    }

    private static JsonObject byQR(String text) {
        String host = null;
        try {
            host = URI.create(text.trim()).getHost();
        } catch (IllegalArgumentException e) {
            // not a URL
        }
        if (host != null) {
            for (JsonElement d : data.getAsJsonObject("config").getAsJsonArray("trust_domains"))
                if (host.equalsIgnoreCase(d.getAsString()) || host.toLowerCase().endsWith("." + d.getAsString().toLowerCase()))
                    return scan("URL", text);
        }
        JsonObject code = data.getAsJsonObject("qrCodes").getAsJsonObject(text);
        if (code == null) return scan("NOT_FOUND", "");
        return code.has("alert") ? scan("ALERT", str(code, "alert")) : scan("URL", str(code, "url"));
    }

    /** The number in an eImarkerID (IMSimpleIntegerCipher with salt 3), or -1. */
    static int imarkerId(String text) {
        String pairs = "anbOcqdPerfSgthUjvkxlYmzoBpDsFuHwIyLANCQERGTJVKWMZ0416273859=#/%";
        StringBuilder sb = new StringBuilder();
        for (char ch : text.trim().toCharArray()) {
            int i = pairs.indexOf(ch);
            sb.append(i < 0 ? ch : pairs.charAt(i ^ 1));
        }
        try {
            byte[] b = Base64.getMimeDecoder().decode(sb.toString());
            int s = 3, st = s, k = b[1] & 0xFF;
            for (int i = 2; i < b.length; i++) {
                b[i] ^= (st * k) & 0xFF;
                st++;
                k = (k * k + st) & 0xFF;
            }
            int[] m = {4, 2, 1, 3, 0, 7, 9, 5, 6, 8};
            StringBuilder digits = new StringBuilder();
            for (int i = b.length - 1; i >= 4; i--)
                for (int j = 0; j < 10; j++)
                    if ((m[j] + s) % 10 == b[i] - '0') digits.append(j);
            return Integer.parseInt(digits.toString()) / s;
        } catch (RuntimeException e) {
            return -1;
        }
    }
}
