/*
 * Stand-in for the pharmacy's store server and its message server (one process here); not the real
 * server. It listens on 127.0.0.1:8088 and keeps its data in memory, seeded from
 * stubs/server/store-data.json (another file: first main argument or -Dstubserver.data=FILE).
 *
 * Protocol (see the project's wire protocol): POST {base}/store/{method} and {base}/message/{method},
 * form-encoded UTF-8 parameters, header "token: <tokenId>" after storeLogin. The answer is HTTP 200
 * with {"code": int, "msg": string, "data": value or null}; code 0 = success, 401 "未登录" = unknown
 * or missing token, any other code carries a user-facing message. Every call except storeLogin,
 * getClientVersion and getServerAddress needs a token. Order statuses: 1 new, 2 accepted,
 * 3 delivering, 4 delivered, 5 done, 6 cancelled by the customer, 7 cancelled by the store.
 * GET /download/NAME serves the file download/NAME beside the data file (the update package),
 * GET /page/NAME serves the HTML text data.pages.NAME (web pages that messages link to).
 */
package com.welvidex.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves the store and message calls over the JDK's built-in HTTP server. handle serves downloads
 * and pages directly, parses every other request with form, and runs call under this server's lock
 * against the single JSON tree that reset loads, so tests see and change the same state. handle
 * wraps each answer in the code/msg/data envelope: Fail brings its own code, and any other runtime
 * or JSON error becomes code 1. Nothing is written back to the data file, so changes last only
 * until the next reset or the end of the process.
 */
public class StoreServer {
    public static final int PORT = 8088;
    private static final String[] STATUS = {"", "新订单", "已接单", "配送中", "已送达", "交易完成", "客户取消", "药店取消"};
    private static StoreServer running;

    private final File dataFile;
    private final HttpServer http;
    private final Map<String, String> tokens = new HashMap<>(); // tokenId -> account
    private final SecureRandom random = new SecureRandom();
    private JSONObject data;

    /** A call's failure: the envelope gets this code and message. */
    private static class Fail extends RuntimeException {
        final int code;
        Fail(int code, String msg) { super(msg); this.code = code; }
    }

    /** Starts the server on 127.0.0.1:8088 once; later calls return the running one. */
    public static synchronized StoreServer start() {
        if (running == null) {
            running = new StoreServer(new File(System.getProperty("stubserver.data", "stubs/server/store-data.json")));
        }
        return running;
    }

    public static void main(String[] args) {
        if (args.length > 0) System.setProperty("stubserver.data", args[0]);
        StoreServer s = start();
        System.err.println("store server stand-in on http://127.0.0.1:" + PORT + ", data " + s.dataFile);
    }

    private StoreServer(File dataFile) {
        this.dataFile = dataFile;
        reset();
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        http.createContext("/", this::handle);
        // Daemon threads keep the listener from holding the JVM open once main or a test has
        // finished.
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "store-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Reloads the data file; every token is dropped. */
    public synchronized void reset() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new RuntimeException("cannot read " + dataFile, e);
        }
        // Because tokens are cleared, every client must call storeLogin again after a reset.
        tokens.clear();
    }

    /** The live data (tests may change it; synchronize on this server while doing so). */
    public synchronized JSONObject data() {
        return data;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/download/")) {
                // new File(path).getName() keeps only the last path segment, so /download/a/b.apk
                // serves download/b.apk.
                File f = new File(dataFile.getAbsoluteFile().getParentFile(), "download/" + new File(path).getName());
                if (!f.isFile()) { send(ex, 404, "text/plain", new byte[0]); return; }
                send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(f.toPath()));
                return;
            }
            if (path.startsWith("/page/")) {
                String html;
                synchronized (this) { html = data.getJSONObject("pages").optString(path.substring(6), null); }
                send(ex, html == null ? 404 : 200, "text/html; charset=UTF-8", html == null ? new byte[0] : html.getBytes(StandardCharsets.UTF_8));
                return;
            }
            JSONObject reply = new JSONObject();
            try {
                Map<String, String> p = form(ex);
                Object result;
                synchronized (this) { result = call(path, p, ex); }
                reply.put("code", 0).put("msg", "成功").put("data", result == null ? JSONObject.NULL : result);
            } catch (Fail f) {
                reply.put("code", f.code).put("msg", f.getMessage()).put("data", JSONObject.NULL);
            } catch (RuntimeException | JSONException e) {
                reply.put("code", 1).put("msg", "请求参数错误").put("data", JSONObject.NULL);
                System.err.println("store server: " + path + ": " + e);
            }
            send(ex, 200, "application/json; charset=UTF-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    private Object call(String path, Map<String, String> p, HttpExchange ex) throws JSONException {
        switch (path) {
            case "/store/storeLogin":
                for (JSONObject u : each(data.getJSONArray("users"))) {
                    if (u.getString("account").equals(p.get("account")) && u.getString("password").equals(p.get("password"))) {
                        // The token is 128 random bits written as 32 zero-padded hex digits, and
                        // it stays valid until loginOut or reset.
                        String token = String.format("%032x", new java.math.BigInteger(128, random));
                        tokens.put(token, u.getString("account"));
                        return new JSONObject().put("tokenId", token).put("userName", u.getString("userName"))
                                .put("storeName", store(u.getLong("storeId")).getString("name"));
                    }
                }
                throw new Fail(1, "用户名或密码错误");
            case "/store/getClientVersion":
                return data.getJSONObject("clientVersion");
            case "/store/getServerAddress": {
                String host = ex.getRequestHeaders().getFirst("Host");
                int port = PORT, colon = host == null ? -1 : host.lastIndexOf(':');
                if (host == null) host = "127.0.0.1";
                else if (colon > host.lastIndexOf(']')) { port = Integer.parseInt(host.substring(colon + 1)); host = host.substring(0, colon); }
                JSONArray a = new JSONArray(); // one entry per type in data.serverTypes (3 = message server), all here
                for (int i = 0; i < data.getJSONArray("serverTypes").length(); i++) {
                    a.put(new JSONObject().put("type", data.getJSONArray("serverTypes").getInt(i)).put("address", host).put("port", port));
                }
                return a;
            }
        }
        String token = ex.getRequestHeaders().getFirst("token");
        // The account is looked up again in the current data, so a token whose account is no
        // longer present gives 401.
        JSONObject user = token == null ? null : find(data.getJSONArray("users"), "account", tokens.get(token));
        if (user == null) throw new Fail(401, "未登录");
        long store = user.getLong("storeId");
        switch (path) {
            case "/store/loginOut":
                tokens.remove(token);
                return null;
            case "/store/storeHeart":
                store(store).put("lastHeart", now());
                return null;
            case "/store/getWaitForDealOrders": {
                JSONArray a = new JSONArray();
                for (JSONObject o : orders(store, 1, 3)) a.put(order(o));
                return a;
            }
            case "/store/getOrderDetail":
                return order(order(store, p.get("orderId")));
            case "/store/dispatchOrder":
                order(store, p.get("orderId")).put("deliveryName", p.get("name")).put("deliveryPhone", p.get("phone")).put("status", 3);
                return null;
            case "/store/getHistoryOrder": {
                int status = Integer.parseInt(p.get("status")); // 0 = all of 4..7
                // Status 0 covers 4..7, and any other status is the range max(status,4)..status.
                // So 5 gives only 5, and 2 gives the range 4..2, which is empty.
                List<JSONObject> list = orders(store, status == 0 ? 4 : Math.max(status, 4), status == 0 ? 7 : status);
                JSONArray a = new JSONArray();
                for (JSONObject o : page(list, p)) {
                    JSONObject full = order(o), r = new JSONObject();
                    for (String k : new String[]{"id", "date", "amount", "deliveryName", "deliveryPhone", "statusStr", "drugs"}) r.put(k, full.get(k));
                    a.put(r);
                }
                return a;
            }
            case "/store/getAllPostman": {
                JSONArray a = new JSONArray();
                for (JSONObject m : each(data.getJSONArray("postmen"))) {
                    if (m.getLong("storeId") == store) a.put(new JSONObject().put("id", m.getString("id")).put("name", m.getString("name")).put("phone", m.getString("phone")));
                }
                return a;
            }
            case "/store/addPostman": {
                long max = 0;
                // A new id is one more than the largest numeric id. After deleting id 3 from 1..3,
                // the next postman gets id 3 again.
                for (JSONObject m : each(data.getJSONArray("postmen"))) max = Math.max(max, Long.parseLong(m.getString("id")));
                data.getJSONArray("postmen").put(new JSONObject().put("id", String.valueOf(max + 1)).put("storeId", store)
                        .put("name", p.get("name")).put("phone", p.get("phone")));
                return null;
            }
            case "/store/upDataPostman":
                postman(store, p.get("id")).put("name", p.get("name")).put("phone", p.get("phone"));
                return null;
            case "/store/delPostman":
                remove(data.getJSONArray("postmen"), postman(store, p.get("id")));
                return null;
            case "/store/getBillStatistical": {
                double yjs = 0, djs = 0;
                int yjsCount = 0, djsCount = 0;
                for (JSONObject b : bills(store)) {
                    JSONObject s = bill(b, false);
                    if (b.getInt("state") == 2) { yjs += s.getDouble("amount"); yjsCount += s.getInt("orderCount"); }
                    else { djs += s.getDouble("amount"); djsCount += s.getInt("orderCount"); }
                }
                return new JSONObject().put("yjsAmount", round(yjs)).put("djsAmount", round(djs))
                        .put("yjsOrderCount", yjsCount).put("djsOrderCount", djsCount);
            }
            case "/store/getBillAbstract": {
                JSONArray a = new JSONArray();
                for (JSONObject b : page(bills(store), p)) a.put(bill(b, false));
                return a;
            }
            case "/store/getBillDetail":
                for (JSONObject b : bills(store)) if (b.getString("id").equals(p.get("billId"))) return bill(b, true);
                throw new Fail(1, "账单不存在");
            case "/store/changePassword":
                if (!user.getString("password").equals(p.get("oldPassword"))) throw new Fail(1, "用户名或密码错误");
                user.put("password", p.get("newPassword"));
                return null;
            case "/store/appFeedback": {
                JSONObject f = new JSONObject(p).put("account", user.getString("account")).put("time", now());
                data.getJSONArray("feedback").put(f);
                System.err.println("store server: feedback " + f);
                return null;
            }
            case "/store/bindUser":
                if (binding(p.get("phone"), null) != null) throw new Fail(1, "用户已被绑定");
                bind(p.get("phone"), "", user);
                return null;
            case "/store/appStoreSavePromotionByFleg": {
                JSONObject f = find(data.getJSONArray("flegUsers"), "flegId", p.get("flegId"));
                if (f == null) throw new Fail(1, "无效的推广码");
                if (binding(f.getString("phone"), f.getString("flegId")) != null) throw new Fail(1, "用户已被绑定");
                bind(f.getString("phone"), f.getString("flegId"), user);
                return null;
            }
            case "/store/getBindStoreName": {
                JSONObject b = binding(p.get("phone"), null);
                if (b == null) throw new Fail(1, "该用户未被绑定");
                return store(b.getLong("storeId")).getString("name");
            }
            case "/store/getBindStatistics": {
                int storeCount = 0, myCount = 0;
                for (JSONObject b : each(data.getJSONArray("bindings"))) {
                    if (b.getLong("storeId") == store) storeCount++;
                    if (b.getString("account").equals(user.getString("account"))) myCount++;
                }
                return new JSONObject().put("storeCount", storeCount).put("myCount", myCount);
            }
            case "/message/getUnreadMessagesCount": {
                long sum = 0;
                for (JSONObject g : groups(store)) sum += unread(g);
                return sum;
            }
            case "/message/getGroupStatus": {
                JSONArray a = new JSONArray();
                for (JSONObject g : groups(store)) {
                    List<JSONObject> msgs = messages(g);
                    JSONObject last = msgs.isEmpty() ? null : msgs.get(0);
                    a.put(new JSONObject().put("groupId", g.getLong("groupId")).put("groupTitle", g.getString("groupTitle"))
                            .put("groupIcon", g.getString("groupIcon")).put("unreadCount", unread(g))
                            .put("lastDate", last == null ? "" : last.getString("time"))
                            .put("lastContent", last == null ? "" : last.getString("content")));
                }
                return a;
            }
            case "/message/getGroupMessage": {
                JSONArray a = new JSONArray();
                for (JSONObject m : messages(group(store, p.get("groupId")))) {
                    JSONObject r = new JSONObject(m.toString());
                    r.remove("read");
                    a.put(r);
                }
                return a;
            }
            case "/message/clearUnreadCount":
                for (JSONObject m : each(group(store, p.get("groupId")).getJSONArray("messages"))) m.put("read", true);
                return null;
            case "/message/deleteMessage": {
                JSONArray msgs = group(store, p.get("groupId")).getJSONArray("messages");
                JSONObject m = find(msgs, "msgId", p.get("msgId"));
                if (m == null) throw new Fail(1, "消息不存在");
                remove(msgs, m);
                return null;
            }
        }
        throw new Fail(404, "没有这个接口");
    }

    // ---- orders and bills ----

    private List<JSONObject> orders(long store, int from, int to) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject o : each(data.getJSONArray("orders"))) {
            int s = o.getInt("status");
            if (o.getLong("storeId") == store && s >= from && s <= to) list.add(o);
        }
        // Dates compare as text, newest first, and equal dates fall back to the larger id first.
        list.sort((a, b) -> {
            int c = b.optString("date").compareTo(a.optString("date"));
            return c != 0 ? c : Long.compare(b.optLong("id"), a.optLong("id"));
        });
        return list;
    }

    private JSONObject order(long store, String id) throws JSONException {
        JSONObject o = find(data.getJSONArray("orders"), "id", id);
        if (o == null || o.getLong("storeId") != store) throw new Fail(1, "订单不存在");
        return o;
    }

    /** The order as the client sees it: statusStr and the amount computed from its drugs. */
    private JSONObject order(JSONObject o) throws JSONException {
        JSONObject r = new JSONObject(o.toString());
        r.remove("storeId");
        return r.put("statusStr", STATUS[o.getInt("status")]).put("amount", amount(o));
    }

    private static double amount(JSONObject order) throws JSONException {
        double sum = 0;
        for (JSONObject d : each(order.getJSONArray("drugs"))) sum += d.getInt("count") * d.getDouble("price");
        return round(sum);
    }

    private List<JSONObject> bills(long store) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject b : each(data.getJSONArray("bills"))) if (b.getLong("storeId") == store) list.add(b);
        list.sort((a, b) -> Long.compare(b.optLong("id"), a.optLong("id")));
        return list;
    }

    /** BillAbstract, or BillDetail with its orders; amount and count come from the bill's orders. */
    private JSONObject bill(JSONObject b, boolean detail) throws JSONException {
        double sum = 0;
        JSONArray orders = new JSONArray();
        List<JSONObject> items = each(b.getJSONArray("orders"));
        for (JSONObject item : items) {
            sum += item.getDouble("checkOutAmount");
            if (!detail) continue;
            JSONObject o = find(data.getJSONArray("orders"), "id", item.getString("orderId"));
            JSONArray drugs = new JSONArray();
            for (JSONObject d : each(o.getJSONArray("drugs"))) drugs.put(new JSONObject().put("cnName", d.getString("cnName")).put("count", d.getInt("count")));
            orders.put(new JSONObject().put("id", o.getLong("id")).put("time", o.getString("date")).put("orderAmount", amount(o))
                    .put("checkOutAmount", item.getDouble("checkOutAmount")).put("drugs", drugs));
        }
        int state = b.getInt("state");
        JSONObject r = new JSONObject().put("id", b.getLong("id")).put("time", b.getString("time")).put("state", state)
                .put("statuStr", state == 2 ? "已结算" : "待结算").put("amount", round(sum)).put("orderCount", items.size());
        return detail ? r.put("orders", orders) : r;
    }

    private static <T> List<T> page(List<T> list, Map<String, String> p) {
        // page is 1-based, so page 2 with 10 rows gives items 10..19. A page past the end gives an
        // empty list, and page 0 or below gives the first page.
        int rows = Integer.parseInt(p.get("rows")), from = Math.max(0, (Integer.parseInt(p.get("page")) - 1) * rows);
        return list.subList(Math.min(from, list.size()), Math.min(from + rows, list.size()));
    }

    // ---- stores, postmen, bindings, messages ----

    private JSONObject store(long id) throws JSONException {
        return find(data.getJSONArray("stores"), "id", String.valueOf(id));
    }

    private JSONObject postman(long store, String id) throws JSONException {
        JSONObject m = find(data.getJSONArray("postmen"), "id", id);
        if (m == null || m.getLong("storeId") != store) throw new Fail(1, "配送员不存在");
        return m;
    }

    /** The binding of this phone (or of this flegId), or null. */
    private JSONObject binding(String phone, String flegId) throws JSONException {
        for (JSONObject b : each(data.getJSONArray("bindings"))) {
            if (phone != null && !phone.isEmpty() && phone.equals(b.getString("phone"))) return b;
            if (flegId != null && flegId.equals(b.getString("flegId"))) return b;
        }
        return null;
    }

    private void bind(String phone, String flegId, JSONObject user) throws JSONException {
        data.getJSONArray("bindings").put(new JSONObject().put("phone", phone).put("flegId", flegId)
                .put("storeId", user.getLong("storeId")).put("account", user.getString("account")).put("time", now()));
    }

    private List<JSONObject> groups(long store) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject g : each(data.getJSONArray("groups"))) if (g.getLong("storeId") == store) list.add(g);
        return list;
    }

    private JSONObject group(long store, String id) throws JSONException {
        JSONObject g = find(data.getJSONArray("groups"), "groupId", id);
        if (g == null || g.getLong("storeId") != store) throw new Fail(1, "消息分组不存在");
        return g;
    }

    /** The group's messages, newest first. */
    private static List<JSONObject> messages(JSONObject g) throws JSONException {
        List<JSONObject> list = each(g.getJSONArray("messages"));
        // Times are parsed as numbers, with a missing time counting as 0. A time that is not a
        // number fails the call with code 1.
        list.sort((a, b) -> Long.compare(Long.parseLong(b.optString("time", "0")), Long.parseLong(a.optString("time", "0"))));
        return list;
    }

    private static long unread(JSONObject g) throws JSONException {
        long n = 0;
        for (JSONObject m : each(g.getJSONArray("messages"))) if (!m.optBoolean("read")) n++;
        return n;
    }

    // ---- helpers ----

    private static List<JSONObject> each(JSONArray a) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) list.add(a.getJSONObject(i));
        return list;
    }

    /** The first object whose key, as text, equals value; null if none. */
    private static JSONObject find(JSONArray a, String key, String value) throws JSONException {
        for (JSONObject o : each(a)) if (value != null && value.equals(o.optString(key))) return o;
        return null;
    }

    private static void remove(JSONArray a, JSONObject o) {
        // This compares by identity, so only the very object found in this array is removed.
        for (int i = 0; i < a.length(); i++) if (a.opt(i) == o) { a.remove(i); return; }
    }

    private static double round(double d) {
        // Rounds to cents: 3.456 becomes 345.6, rounds to 346, and gives 3.46.
        return Math.round(d * 100) / 100.0;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        try (InputStream in = ex.getRequestBody()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        }
        return p;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpExchange there is no body, since a length of 0 would mean a chunked body.
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
