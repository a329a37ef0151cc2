// Stand-in for the app's API, video, image, chat and payment host: answers from the data file
// /standin/catalog.json on 127.0.0.1 (the licence check always refuses; there is no billing).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Answers every request from one JSON resource read once at construction, on a local port, so
 * nothing it returns reflects live content. The handle method routes each GET by its number of
 * path segments and its first segment, sending it to the API, video pages, media files or HTML
 * pages; any other method or path gets a 404. The only state that changes after start is
 * latestVersion, which setLatestVersion can move between requests so that a client's version check
 * asks for an update. Any exception while answering becomes a 500 whose body is the exception
 * text.
 */
public class StandInServer {
    public static final int PORT = 8765;
    private static final List<Integer> ALL_QUALITIES = Arrays.asList(240, 360, 480, 720);

    private final JSONObject data;
    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final String base;
    private volatile int latestVersion;

    private StandInServer(int port) throws IOException, JSONException {
        InputStream in = StandInServer.class.getResourceAsStream("/standin/catalog.json");
        data = new JSONObject(new String(readAll(in), StandardCharsets.UTF_8));
        latestVersion = data.getInt("latestVersion");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static StandInServer start(int port) {
        try {
            StandInServer s = new StandInServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    public void setLatestVersion(int code) {
        latestVersion = code;
    }

    public static void main(String[] args) {
        start(PORT);
        System.out.println("Stand-in server on http://127.0.0.1:" + PORT);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String[] p = ex.getRequestURI().getPath().split("/");
            Map<String, List<String>> q = query(ex.getRequestURI().getRawQuery());
            String route = p.length > 1 ? p[1] : "";
            if (!ex.getRequestMethod().equals("GET")) {
                notFound(ex);
            } else if (p.length == 2 && route.equals("api")) {
                api(ex, q);
            } else if (p.length == 3 && (route.equals("vk") || route.equals("mpu"))) {
                videoPage(ex, route.equals("vk") ? "es" : "en", p[2]);
            } else if (p.length == 3 && route.equals("videos") && p[2].endsWith(".mp4")
                    && videoExists(p[2].substring(0, p[2].length() - 4))) {
                // the start of an MP4 file: an ftyp box
                byte[] mp4 = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0,
                        'i', 's', 'o', 'm', 'm', 'p', '4', '1'};
                // Every existing video gets these same fixed bytes, whatever its quality or
                // language, with no media data after the header.
                send(ex, 200, "video/mp4", mp4);
            } else if (p.length == 3 && route.equals("apk") && p[2].equals(data.getString("apk"))) {
                // The body is one short text line, not an installable package, even though it is
                // sent with the package archive content type.
                send(ex, 200, "application/vnd.android.package-archive",
                        ("Stand-in APK " + p[2]).getBytes(StandardCharsets.UTF_8));
            } else if (p.length == 4 && (route.equals("uploads") || route.equals("screens"))
                    && imageExists(p[2], route.equals("uploads"), p[3])) {
                image(ex, p[3], route.equals("uploads"));
            } else if (p.length == 2 && route.equals("chat")) {
                // The form sends its message back to this same route, which ignores the message
                // parameter and shows the same fixed title and text again, so nothing sent is
                // kept.
                html(ex, esc(data.getString("chatTitle")), "<h1>" + esc(data.getString("chatTitle")) + "</h1>\n<p>"
                        + esc(data.getString("chatText")) + "</p>\n<form action=\"/chat\">"
                        + "<input name=\"message\"><button type=\"submit\">Send</button></form>");
            } else if (p.length == 2 && route.equals("payment")) {
                String account = one(q, "account");
                html(ex, "Upgrade", "<h1>Upgrade</h1>\n<p>Account: " + esc(account == null ? "" : account)
                        + "</p>\n<p>" + esc(data.getString("paymentText")) + "</p>");
            } else {
                notFound(ex);
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void api(HttpExchange ex, Map<String, List<String>> q) throws IOException, JSONException {
        String t = one(q, "t");
        JSONObject lang = data.getJSONObject("langs").optJSONObject(String.valueOf(one(q, "lang")));
        boolean old = parseInt(one(q, "v"), latestVersion) < latestVersion;
        String updateUrl = base + "/apk/" + data.getString("apk");
        JSONObject out = new JSONObject();
        if (t == null) {
            if (old) {
                out.put("update", updateUrl);
                out.put("updateMessage", data.getString("updateMessage"));
            }
        } else if (t.equals("7")) {
            send(ex, 200, "text/plain", "INVALID".getBytes(StandardCharsets.UTF_8));
            return;
        } else if (t.equals("1") && old) {
            out.put("update", updateUrl);
        } else if ((t.equals("1") || t.equals("3")) && lang == null) {
            out.put("message", data.getString("noLanguage"));
        } else if (t.equals("1") || t.equals("3")) {
            String cat = t.equals("1") ? one(q, "cat") : null;
            int type = t.equals("1") ? parseInt(one(q, "type"), -1) : -1;
            int status = t.equals("1") ? parseInt(one(q, "status"), 0) : 0;
            List<String> ids = q.containsKey("id[]") ? q.get("id[]") : new ArrayList<String>();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject a : animes(lang)) {
                if (t.equals("3") ? ids.contains(a.getString("id"))
                        : (cat == null || inGenre(a, cat))
                        && (type < 0 || a.getInt("type") == type)
                        && (status == 0 || a.getInt("status") == status)) {
                    found.add(a);
                }
            }
            Comparator<JSONObject> byName = Comparator.comparing(a -> a.optString("name").toLowerCase());
            found.sort("2".equals(one(q, "s"))
                    ? Comparator.<JSONObject, String>comparing(a -> a.optString("date")).reversed().thenComparing(byName)
                    : byName);
            JSONArray list = new JSONArray();
            for (JSONObject a : found) {
                list.put(new JSONObject().put("id", a.getString("id")).put("name", a.getString("name"))
                        .put("cats", catNames(lang, a)).put("cover", a.getString("cover")));
            }
            out.put("animes", list);
        } else if (t.equals("2")) {
            JSONObject a = anime(lang, one(q, "id"));
            List<JSONObject> eps = a == null ? new ArrayList<JSONObject>() : list(a.getJSONArray("episodes"));
            Comparator<JSONObject> byNumber = Comparator.comparingInt(e -> e.optInt("n"));
            eps.sort("1".equals(one(q, "s")) ? byNumber : byNumber.reversed());
            JSONArray list = new JSONArray();
            for (JSONObject e : eps) {
                JSONObject item = new JSONObject().put("id", String.valueOf(e.getInt("n"))).put("vk", e.getString("vk"));
                if (e.has("drive")) {
                    item.put("drive", e.getString("drive"));
                }
                list.put(item.put("screen", e.getString("screen")).put("date", e.getLong("date")));
            }
            out.put("episodes", list);
        } else if (t.equals("4")) {
            JSONObject a = anime(lang, one(q, "pid"));
            JSONArray list = new JSONArray();
            if (a != null) {
                list.put(new JSONObject().put("cover", a.getString("cover"))
                        .put("status", lang.getJSONObject("status").getString(String.valueOf(a.getInt("status"))))
                        .put("date", a.getString("date"))
                        .put("type", lang.getJSONArray("types").getString(a.getInt("type")))
                        .put("synopsis", a.getString("synopsis")));
            }
            out.put("anime", list);
        } else if (t.equals("5")) {
            JSONArray list = new JSONArray();
            if (lang != null) {
                for (JSONObject c : list(lang.getJSONArray("categories"))) {
                    int count = 0;
                    for (JSONObject a : animes(lang)) {
                        if (inGenre(a, c.getString("id"))) {
                            count++;
                        }
                    }
                    list.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                            .put("count", String.valueOf(count)));
                }
            }
            out.put("categories", list);
        } else if (t.equals("6")) {
            long since = parseLong(one(q, "lst"));
            List<String> ids = q.containsKey("id[]") ? q.get("id[]") : new ArrayList<String>();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject a : animes(lang)) {
                if (ids.contains(a.getString("id"))) {
                    for (JSONObject e : list(a.getJSONArray("episodes"))) {
                        if (e.getLong("date") > since) {
                            found.add(new JSONObject().put("id", a.getString("id")).put("name", a.getString("name"))
                                    .put("episode", String.valueOf(e.getInt("n"))).put("cover", a.getString("cover"))
                                    .put("released", e.getLong("date")));
                        }
                    }
                }
            }
            found.sort(Comparator.<JSONObject>comparingLong(u -> u.optLong("released")).reversed());
            JSONArray list = new JSONArray();
            for (JSONObject u : found) {
                u.remove("released");
                list.put(u);
            }
            out.put("updates", list);
        } else {
            notFound(ex);
            return;
        }
        send(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    // es (/vk/): the qualities in playerParams; en (/mpu/): a script that builds the player setup.
    private void videoPage(HttpExchange ex, String lang, String id) throws IOException, JSONException {
        JSONObject e = episode(lang, id);
        if (e == null) {
            notFound(ex);
            return;
        }
        String script;
        if (lang.equals("es")) {
            StringBuilder params = new StringBuilder();
            for (int quality : qualities(e)) {
                params.append(params.length() == 0 ? "" : ",").append("\"url").append(quality).append("\":\"")
                        .append(base).append("/videos/").append(id).append('_').append(quality).append(".mp4\"");
            }
            script = "var playerParams = {\"params\":[{" + params + "}]};";
        } else {
            String setup = "player.setup({\"file\":\"" + base + "/videos/" + id + ".mp4\",\"image\":\""
                    + base + "/screens/en/" + e.getString("screen") + "\",\"width\":\"100%\"});";
            StringBuilder pieces = new StringBuilder();
            for (int i = 0; i < setup.length(); i += 8) {
                String piece = setup.substring(i, Math.min(setup.length(), i + 8));
                pieces.append(i == 0 ? "" : ",").append('"')
                        .append(piece.replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
            }
            script = "eval([" + pieces + "].join(\"\"))";
        }
        html(ex, "Video " + id, "<div id=\"player\"></div>\n<script>\n" + script + "\n</script>");
    }

    private void image(HttpExchange ex, String name, boolean cover) throws IOException {
        // Each image is a solid block of one colour taken from the name's hash, 90x130 for covers
        // and 160x90 for screens, not real artwork; the same name always gets the same colour.
        BufferedImage img = new BufferedImage(cover ? 90 : 160, cover ? 130 : 90, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color(name.hashCode() & 0xFFFFFF).getRGB();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                img.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        send(ex, 200, "image/png", png.toByteArray());
    }

    private boolean imageExists(String langCode, boolean cover, String name) throws JSONException {
        JSONObject lang = data.getJSONObject("langs").optJSONObject(langCode);
        for (JSONObject a : animes(lang)) {
            if (cover && a.getString("cover").equals(name)) {
                return true;
            }
            for (JSONObject e : list(a.getJSONArray("episodes"))) {
                if (!cover && e.getString("screen").equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    // es files are <video>_<quality>, en files <video>
    private boolean videoExists(String name) throws JSONException {
        int cut = name.lastIndexOf('_');
        if (cut > 0) {
            JSONObject e = episode("es", name.substring(0, cut));
            return e != null && qualities(e).contains(parseInt(name.substring(cut + 1), -1));
        }
        return episode("en", name) != null;
    }

    private List<Integer> qualities(JSONObject e) throws JSONException {
        if (!e.has("q")) {
            return ALL_QUALITIES;
        }
        List<Integer> qs = new ArrayList<>();
        JSONArray a = e.getJSONArray("q");
        for (int i = 0; i < a.length(); i++) {
            qs.add(a.getInt(i));
        }
        return qs;
    }

    // The episode whose video (or, in English, alternate video) has this id.
    private JSONObject episode(String langCode, String id) throws JSONException {
        JSONObject lang = data.getJSONObject("langs").optJSONObject(langCode);
        for (JSONObject a : animes(lang)) {
            for (JSONObject e : list(a.getJSONArray("episodes"))) {
                if (e.getString("vk").equals(id) || e.optString("drive").equals(id)) {
                    return e;
                }
            }
        }
        return null;
    }

    // Genre "4" is the catch-all that every anime is in.
    private static boolean inGenre(JSONObject anime, String cat) throws JSONException {
        return cat.equals("4") || names(anime.getJSONArray("cats")).contains(cat);
    }

    private JSONObject anime(JSONObject lang, String id) throws JSONException {
        for (JSONObject a : animes(lang)) {
            if (a.getString("id").equals(id)) {
                return a;
            }
        }
        return null;
    }

    private static List<JSONObject> animes(JSONObject lang) throws JSONException {
        return lang == null ? new ArrayList<JSONObject>() : list(lang.getJSONArray("animes"));
    }

    private static String catNames(JSONObject lang, JSONObject anime) throws JSONException {
        StringBuilder out = new StringBuilder();
        for (String id : names(anime.getJSONArray("cats"))) {
            for (JSONObject c : list(lang.getJSONArray("categories"))) {
                if (c.getString("id").equals(id)) {
                    out.append(out.length() == 0 ? "" : ", ").append(c.getString("name"));
                }
            }
        }
        return out.toString();
    }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getJSONObject(i));
        }
        return out;
    }

    private static List<String> names(JSONArray a) throws JSONException {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            out.add(a.getString(i));
        }
        return out;
    }

    private static Map<String, List<String>> query(String raw) throws IOException {
        Map<String, List<String>> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                if (!key.isEmpty()) {
                    q.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
                }
            }
        }
        return q;
    }

    private static String one(Map<String, List<String>> q, String key) {
        return q.containsKey(key) ? q.get(key).get(0) : null;
    }

    private static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static void html(HttpExchange ex, String title, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "</head><body>\n" + body + "\n</body></html>\n").getBytes(StandardCharsets.UTF_8));
    }

    private static void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
    }
}
