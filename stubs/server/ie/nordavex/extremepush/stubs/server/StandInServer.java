/*
 * Stand-in for the SDK's back-end server (the real one can't be had), for tests and the example host.
 * A small HTTP server on 127.0.0.1 (JDK com.sun.net.httpserver) with exactly the endpoints of the
 * endpoint table (paths from XtremeRestClient.PATH_*) plus a custom delivery-receipt endpoint
 * (PATH_CUSTOM_DELIVERED). It keeps what the SDK sends in memory and answers from that state, the
 * request and the data it is given at start. Every answer is JSON with "code" (HTTP status is always
 * 200; the SDK reads only the body code). A device-scoped request whose "id" is no registered device
 * gets code 901, which the SDK takes as "register again".
 *
 * Data (a JSON object: new StandInServer(JSONObject) or StandInServer.load(File)); every key optional:
 *   "config"         object: the fields /device/config answers, e.g. {"inapp_auto_poll": true}
 *   "interval"       seconds, sent with each in-app poll answer
 *   "locations"      [{"id","latitude","longitude","radius","title"}], answered by /location/check
 *   "ibeacon_uuids"  [uuid], sent with the register, device update and location check answers
 *   "country_uuid"   string, sent with the register and location check answers
 *   "inbox_max_age", "inbox_base_url"   sent as "max_age" / "base_url" with /inbox/html
 *   "messages"       [message]: push-message objects as the SDK parses them ("id", "title", "alert",
 *                    "url", "inapp", "deeplink", "actions", "style", "inapp_native", ...) plus keys
 *                    the server keeps to itself:
 *                    "show": where the message appears, any of "push" (push list), "inbox",
 *                      "inapp" (in-app poll, once per device), "event:<title>",
 *                      "location_hit:<location id>", "location_exit:<location id>",
 *                      "beacon_hit:<uuid>", "beacon_exit:<uuid>";
 *                    "create_time", "expiration_time": seconds (create_time defaults to the start).
 * The data object is kept, not copied: a test may change it (data()) while the server runs.
 *
 * A device record (device(id), devices()) is a JSON object: "id", "key", "appkey", "fields" (the
 * registration fields merged with every device update, e.g. "token"), "profile" (user import),
 * "user" (user updates merged), "sessions", and the lists "tags", "impressions", "events",
 * "actions", "deliveries", "redeems", "location_checks", "location_hits", "location_exits",
 * "beacon_hits", "beacon_exits", "opened", "clicked", "deleted" and "inapp_sent" (message ids).
 */
package ie.nordavex.extremepush.stubs.server;

import static ie.nordavex.extremepush.network.XtremeRestClient.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

    /** Path of the custom delivery-receipt endpoint; its full URL is customDeliveryUrl(). */
    public static final String PATH_CUSTOM_DELIVERED = "/custom/delivered";
    public static final int DEVICE_UNREGISTERED = 901;

    private static final List<String> SERVER_KEYS = Arrays.asList("show", "create_time", "expiration_time");
    private static final List<String> IDENTITY_KEYS = Arrays.asList("appkey", "id", "key");

    private interface Route {
        void answer(JSONObject device, JSONObject body, JSONObject answer) throws JSONException;
    }

    private final JSONObject data;
    private final long startSeconds = System.currentTimeMillis() / 1000;
    private final Map<String, Route> routes = new HashMap<>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<>();
    private final List<String> paths = new ArrayList<>();
    private final List<JSONObject> bodies = new ArrayList<>();
    private HttpServer server;

    public StandInServer() {
        this(new JSONObject());
    }

    public StandInServer(JSONObject data) {
        this.data = data;
        routes.put(PATH_DEVICE_REGISTER, (d, b, a) -> {
            String id = "dev-" + (devices.size() + 1);
            String key = UUID.randomUUID().toString();
            devices.put(id, new JSONObject().put("id", id).put("key", key)
                    .put("appkey", b.optString("appkey")).put("fields", strip(b)));
            a.put("id", id).put("key", key);
            copy(data, a, "ibeacon_uuids", "ibeacon_uuids");
            copy(data, a, "country_uuid", "country_uuid");
        });
        routes.put(PATH_DEVICE_UPDATE, (d, b, a) -> {
            merge(strip(b), obj(d, "fields"));
            copy(data, a, "ibeacon_uuids", "ibeacon_uuids");
        });
        routes.put(PATH_DEVICE_CONFIG, (d, b, a) -> merge(data.optJSONObject("config"), a));
        routes.put(PATH_DEVICE_STATISTICS, (d, b, a) -> merge(b.optJSONObject("sessions"), obj(d, "sessions")));
        routes.put(PATH_TAG, (d, b, a) -> add(d, "tags", strip(b)));
        routes.put(PATH_TAGS, (d, b, a) -> addAll(d, "tags", b.optJSONArray("tags")));
        routes.put(PATH_IMPRESSION, (d, b, a) -> add(d, "impressions", strip(b)));
        routes.put(PATH_IMPRESSIONS, (d, b, a) -> addAll(d, "impressions", b.optJSONArray("impressions")));
        routes.put(PATH_EVENT, (d, b, a) -> {
            add(d, "events", strip(b));
            a.put("messages", triggered("event:" + b.optString("title")));
        });
        routes.put(PATH_ACTION, (d, b, a) -> {
            add(d, "actions", strip(b));
            if (b.optInt("open") == 1) add(d, "opened", b.optString("action_id"));
            if (b.optInt("click") == 1) add(d, "clicked", b.optString("action_id"));
        });
        routes.put(PATH_ACTION_DELIVERED, (d, b, a) -> add(d, "deliveries", strip(b)));
        routes.put(PATH_CUSTOM_DELIVERED, (d, b, a) -> {
            JSONObject device = devices.get(b.optString("id"));
            if (device != null) add(device, "deliveries", strip(b));
        });
        routes.put(PATH_ACTION_REDEEM, (d, b, a) -> add(d, "redeems", strip(b)));
        routes.put(PATH_PUSH_LIST, (d, b, a) -> {
            JSONArray result = new JSONArray();
            List<JSONObject> shown = shown(d, "push");
            for (int i = 0; i < shown.size(); i++) {
                JSONObject m = shown.get(i);
                boolean read = isRead(d, m);
                String wanted = b.optString("read");
                if (wanted.equals("0") && read || wanted.equals("1") && !read) continue;
                result.put(new JSONObject().put("id", row(m)).put("create_time", createTime(m))
                        .put("message", clean(m)).put("read", read ? "1" : "0")
                        .put("message_id", number(m)).put("location_id", "").put("tags", ""));
            }
            a.put("result", page(result, b));
        });
        routes.put(PATH_INBOX_HTML, (d, b, a) -> {
            StringBuilder html = new StringBuilder("<html><body><ul>");
            for (JSONObject m : shown(d, "inbox")) {
                html.append("<li id=\"").append(escape(m.optString("id"))).append("\" class=\"")
                        .append(isRead(d, m) ? "read" : "unread").append("\">")
                        .append(escape(m.optString("title"))).append(": ")
                        .append(escape(m.optString("alert"))).append("</li>");
            }
            a.put("html", html.append("</ul></body></html>").toString());
            copy(data, a, "inbox_max_age", "max_age");
            copy(data, a, "inbox_base_url", "base_url");
        });
        routes.put(PATH_INBOX_BADGE, (d, b, a) -> a.put("badge", badge(d)));
        routes.put(PATH_INBOX_LIST, (d, b, a) -> {
            JSONArray result = new JSONArray();
            for (JSONObject m : shown(d, "inbox")) {
                JSONObject message = clean(m);
                if (!message.has("style")) message.put("style", new JSONObject().put("type", 0));
                result.put(new JSONObject().put("id", row(m))
                        .put("opened", contains(d, "opened", m) ? 1 : 0)
                        .put("clicked", contains(d, "clicked", m) ? 1 : 0)
                        .put("create_time", createTime(m))
                        .put("expiration_time", m.has("expiration_time") ? m.optString("expiration_time") : JSONObject.NULL)
                        .put("delivered", delivered(d, m) ? 1 : 0)
                        .put("message", message));
            }
            a.put("result", page(result, b));
        });
        routes.put(PATH_INBOX_DELETE, (d, b, a) -> {
            add(d, "deleted", b.optString("action_id"));
            a.put("badge", badge(d));
        });
        routes.put(PATH_LOCATION_CHECK, (d, b, a) -> {
            add(d, "location_checks", strip(b));
            a.put("locations", data.optJSONArray("locations") == null ? new JSONArray() : data.optJSONArray("locations"));
            copy(data, a, "ibeacon_uuids", "ibeacon_uuids");
            copy(data, a, "country_uuid", "country_uuid");
        });
        routes.put(PATH_LOCATION_HIT, (d, b, a) -> hit(d, b, a, "location_hit", b.optString("location_id")));
        routes.put(PATH_LOCATION_EXIT, (d, b, a) -> hit(d, b, a, "location_exit", b.optString("location_id")));
        routes.put(PATH_BEACON_HIT, (d, b, a) -> hit(d, b, a, "beacon_hit", b.optString("uuid")));
        routes.put(PATH_BEACON_EXIT, (d, b, a) -> hit(d, b, a, "beacon_exit", b.optString("uuid")));
        routes.put(PATH_USER_IMPORT, (d, b, a) -> d.put("profile", b.opt("profile")));
        routes.put(PATH_USER_UPDATE, (d, b, a) -> merge(b.optJSONObject("user"), obj(d, "user")));
        routes.put(PATH_INAPP_POLL, (d, b, a) -> {
            JSONArray messages = new JSONArray();
            for (JSONObject m : shown(d, "inapp")) {
                if (contains(d, "inapp_sent", m)) continue;
                add(d, "inapp_sent", m.optString("id"));
                messages.put(clean(m));
            }
            a.put("messages", messages);
            copy(data, a, "interval", "interval");
        });
    }

    public static StandInServer load(File file) throws IOException, JSONException {
        return new StandInServer(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
    }

    /** Starts on a free port. */
    public StandInServer start() throws IOException {
        return start(0);
    }

    public StandInServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** Base URL for Builder.setServerUrl, e.g. "http://127.0.0.1:40123" (no trailing slash). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** URL for the custom delivery-receipt endpoint (Builder.setDeliveryReceiptsEnabled(true, url)). */
    public String customDeliveryUrl() {
        return url() + PATH_CUSTOM_DELIVERED;
    }

    public JSONObject data() {
        return data;
    }

    /** Copies of the JSON bodies received on path, in arrival order. */
    public synchronized List<JSONObject> requests(String path) {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).equals(path)) out.add(copyOf(bodies.get(i)));
        }
        return out;
    }

    /** The paths of all requests received, in arrival order. */
    public synchronized List<String> received() {
        return new ArrayList<>(paths);
    }

    /** Waits until count requests have arrived on path; returns the count-th body, or null on timeout. */
    public synchronized JSONObject await(String path, int count, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<JSONObject> got;
        while ((got = requests(path)).size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) return null;
            wait(left);
        }
        return got.get(count - 1);
    }

    /** A copy of the device record, or null. */
    public synchronized JSONObject device(String id) {
        JSONObject d = devices.get(id);
        return d == null ? null : copyOf(d);
    }

    public synchronized List<JSONObject> devices() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject d : devices.values()) out.add(copyOf(d));
        return out;
    }

    public synchronized String summary() {
        StringBuilder s = new StringBuilder("Stand-in server " + url() + ": " + paths.size() + " requests\n");
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String p : paths) counts.merge(p, 1, Integer::sum);
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            s.append("  ").append(e.getKey()).append(" x").append(e.getValue()).append('\n');
        }
        for (JSONObject d : devices.values()) {
            s.append("Device ").append(d.optString("id")).append(" (key ").append(d.optString("key"))
                    .append(")\n  fields ").append(d.optJSONObject("fields")).append('\n');
            for (Iterator<String> keys = d.keys(); keys.hasNext(); ) {
                String k = keys.next();
                if (!Arrays.asList("id", "key", "appkey", "fields").contains(k)) {
                    s.append("  ").append(k).append(' ').append(d.opt(k)).append('\n');
                }
            }
        }
        return s.toString();
    }

    public void printSummary() {
        System.out.print(summary());
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = answer(exchange.getRequestURI().getPath(), text.trim().isEmpty() ? new JSONObject() : new JSONObject(text));
        } catch (JSONException e) {
            answer = code(400);
        } catch (RuntimeException e) {
            answer = code(500);
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private synchronized JSONObject answer(String path, JSONObject body) throws JSONException {
        paths.add(path);
        bodies.add(body);
        notifyAll();
        Route route = routes.get(path);
        if (route == null) return code(404);
        JSONObject device = devices.get(body.optString("id"));
        if (device == null && !path.equals(PATH_DEVICE_REGISTER) && !path.equals(PATH_CUSTOM_DELIVERED)) {
            return code(DEVICE_UNREGISTERED);
        }
        JSONObject answer = code(200);
        route.answer(device, body, answer);
        return answer;
    }

    private void hit(JSONObject d, JSONObject b, JSONObject a, String kind, String target) throws JSONException {
        add(d, kind + "s", strip(b));
        a.put("messages", triggered(kind + ":" + target));
    }

    /** The data messages whose "show" holds where (case-insensitive), with the server keys removed. */
    private JSONArray triggered(String where) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject m : shown(null, where)) out.put(clean(m));
        return out;
    }

    /** The data messages shown at where, leaving out those the device deleted. */
    private List<JSONObject> shown(JSONObject device, String where) {
        List<JSONObject> out = new ArrayList<>();
        JSONArray messages = data.optJSONArray("messages");
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            JSONArray show = m == null ? null : m.optJSONArray("show");
            for (int j = 0; show != null && j < show.length(); j++) {
                if (show.optString(j).equalsIgnoreCase(where) && (device == null || !contains(device, "deleted", m))) {
                    out.add(m);
                    break;
                }
            }
        }
        return out;
    }

    private boolean isRead(JSONObject d, JSONObject m) {
        return contains(d, "opened", m) || contains(d, "clicked", m);
    }

    private boolean delivered(JSONObject d, JSONObject m) {
        JSONArray deliveries = d.optJSONArray("deliveries");
        for (int i = 0; deliveries != null && i < deliveries.length(); i++) {
            if (deliveries.optJSONObject(i).optString("action_id").equals(m.optString("id"))) return true;
        }
        return false;
    }

    private int badge(JSONObject d) {
        int unread = 0;
        for (JSONObject m : shown(d, "inbox")) if (!isRead(d, m)) unread++;
        return unread;
    }

    /** Row id: the message's 1-based position in the data. */
    private int row(JSONObject m) {
        JSONArray messages = data.optJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) if (messages.opt(i) == m) return i + 1;
        return 0;
    }

    /** The message id as a number (the SDK reads message_id with getInt), else the row id. */
    private int number(JSONObject m) {
        try {
            return Integer.parseInt(m.optString("id"));
        } catch (NumberFormatException e) {
            return row(m);
        }
    }

    private String createTime(JSONObject m) {
        return m.optString("create_time", String.valueOf(startSeconds));
    }

    private static JSONArray page(JSONArray items, JSONObject body) {
        int offset = Math.max(0, body.optInt("offset"));
        int limit = body.optInt("limit");
        JSONArray out = new JSONArray();
        for (int i = offset; i < items.length() && (limit <= 0 || out.length() < limit); i++) out.put(items.opt(i));
        return out;
    }

    private static boolean contains(JSONObject d, String list, JSONObject m) {
        JSONArray ids = d.optJSONArray(list);
        for (int i = 0; ids != null && i < ids.length(); i++) if (ids.optString(i).equals(m.optString("id"))) return true;
        return false;
    }

    private static void add(JSONObject d, String list, Object value) throws JSONException {
        JSONArray a = d.optJSONArray(list);
        if (a == null) d.put(list, a = new JSONArray());
        a.put(value);
    }

    private static void addAll(JSONObject d, String list, JSONArray values) throws JSONException {
        for (int i = 0; values != null && i < values.length(); i++) add(d, list, values.get(i));
    }

    private static JSONObject obj(JSONObject d, String key) throws JSONException {
        JSONObject o = d.optJSONObject(key);
        if (o == null) d.put(key, o = new JSONObject());
        return o;
    }

    private static void merge(JSONObject from, JSONObject into) throws JSONException {
        for (Iterator<String> keys = from == null ? null : from.keys(); keys != null && keys.hasNext(); ) {
            String k = keys.next();
            into.put(k, from.get(k));
        }
    }

    private static void copy(JSONObject from, JSONObject to, String fromKey, String toKey) throws JSONException {
        if (from.has(fromKey)) to.put(toKey, from.get(fromKey));
    }

    /** The body without the identity fields. */
    private static JSONObject strip(JSONObject b) throws JSONException {
        JSONObject out = copyOf(b);
        for (String k : IDENTITY_KEYS) out.remove(k);
        return out;
    }

    /** The message without the keys only the server reads. */
    private static JSONObject clean(JSONObject m) throws JSONException {
        JSONObject out = copyOf(m);
        for (String k : SERVER_KEYS) out.remove(k);
        return out;
    }

    private static JSONObject copyOf(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject code(int code) {
        try {
            return new JSONObject().put("code", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
