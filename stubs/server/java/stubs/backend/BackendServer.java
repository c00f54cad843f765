/*
 * Stand-in for the app's backend API server (https://api.backend.example, POST /android_server_v6.php,
 * plus GET /caCert.pem). Written from the app's callers only: it listens on 127.0.0.1, keeps accounts
 * by device uuid and answers every api_method that the app sends. It takes no payment itself: it books
 * a purchase that the app (or the payment gateway, for Dxpay) confirms to it.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class BackendServer {

    /** Trial length of a new device, in days. */
    private static final int TRIAL_DAYS = 3;
    /** Groups that see only the trial servers (as the app checks them). */
    public static final String TRIAL_GROUP = "apptrial";
    public static final String PAID_GROUP = "vip";

    /** One account; tests may change any field. */
    public static class Account {
        public String uuid;
        public String username;
        public String password;
        public String email = "";
        public String groupname;
        public Date expiration;
        public int simultaneous = 1;
        public int days;
        public String invitation;
        public String psk;
    }

    /** One server as GetNas sends it. */
    private static final String[][] SERVERS = {
            {"us_west", "127.0.0.1", "trial"},
            {"jp_tokyo", "127.0.0.2", "trial"},
            {"hk_central", "127.0.0.3", ""},
            {"sg_main", "127.0.0.4", ""},
    };

    /** productId, Title (a string resource name of the app), months, price. */
    private static final Object[][] PRODUCTS = {
            {"vpn_1month", "product_1month", 1, 4.99},
            {"vpn_3months", "product_3months", 3, 12.99},
            {"vpn_12months", "product_12months", 12, 39.99},
    };

    /** Newest app version code that GetVersion reports. */
    public volatile int version = 75;
    /** Whether GetVersion allows RMB (Alipay/WeChat) payment. */
    public volatile boolean rmbpay = true;
    /** Set by tests only: every API call is answered 503, as by a backend that is down. */
    public volatile boolean down;
    private final double rmbRate = 7.0;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> byDevice = new HashMap<>();
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, String[]> orders = new HashMap<>(); // orderId -> {username, productId, "paid"?}
    private final List<JsonObject> requests = Collections.synchronizedList(new ArrayList<JsonObject>());

    private BackendServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/android_server_v6.php", this::api);
        server.createContext("/caCert.pem", this::caCert);
        server.start();
    }

    public static BackendServer start() {
        try {
            return new BackendServer();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Account account(String uuid) {
        return byDevice.get(uuid);
    }

    /** A paid account (one month left) that loginUser accepts; no device has it yet. */
    public synchronized Account addAccount(String username, String password) {
        Account a = newAccount(null, username, password);
        a.groupname = PAID_GROUP;
        a.expiration = plus(new Date(), Calendar.MONTH, 1);
        return a;
    }

    public List<JsonObject> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void caCert(HttpExchange ex) throws IOException {
        try (InputStream in = BackendServer.class.getResourceAsStream("/caCert.pem")) {
            if (in == null) {
                send(ex, 404, "");
                return;
            }
            ex.getResponseHeaders().set("Content-Type", "application/x-pem-file");
            byte[] pem = readAll(in);
            ex.sendResponseHeaders(200, pem.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(pem);
            }
        }
    }

    private void api(HttpExchange ex) throws IOException {
        JsonObject req;
        try {
            req = JsonParser.parseString(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            send(ex, 400, error("bad request").toString());
            return;
        }
        boolean refused = down;
        requests.add(req);
        if (refused) {
            send(ex, 503, error("unavailable").toString());
            return;
        }
        String method = str(req, "api_method");
        JsonObject data = req.has("api_data") && req.get("api_data").isJsonObject()
                ? req.getAsJsonObject("api_data") : new JsonObject();
        JsonObject reply;
        synchronized (this) {
            reply = answer(method == null ? "" : method, data);
        }
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(ex, 200, reply.toString());
    }

    private JsonObject answer(String method, JsonObject data) {
        switch (method) {
            case "GetVPNInfo": {
                String uuid = str(data, "uuid");
                if (uuid == null || uuid.isEmpty()) return error("no uuid");
                Account a = byDevice.get(uuid);
                if (a == null) a = newTrial(uuid);
                return ok(configAndNas(a));
            }
            case "GetNas": {
                Account a = byDevice.get(str(data, "uuid"));
                JsonObject rd = new JsonObject();
                rd.add("nas", nas(a == null ? TRIAL_GROUP : a.groupname));
                return ok(rd);
            }
            case "GetVersion": {
                JsonObject rd = new JsonObject();
                rd.addProperty("version", version);
                rd.addProperty("rmbpay", rmbpay);
                return ok(rd);
            }
            case "loginUser": {
                Account a = find(str(data, "username"));
                if (a == null || !a.password.equals(str(data, "password")))
                    return error("incorrect username or password");
                String uuid = str(data, "uuid");
                if (uuid != null && !uuid.isEmpty()) {
                    a.uuid = uuid;
                    byDevice.put(uuid, a);
                }
                return ok(configAndNas(a));
            }
            case "updateEmail": {
                Account a = byDevice.get(str(data, "uuid"));
                String email = str(data, "email");
                if (a == null || email == null || !a.password.equals(str(data, "password")))
                    return error("wrong account or password");
                Account owner = find(email);
                if (owner != null && owner != a) return error("email is bound to another account");
                a.email = email;
                return ok(new JsonObject());
            }
            case "GetProducts": {
                JsonObject rd = new JsonObject();
                rd.addProperty("RMB_rate", rmbRate);
                JsonArray list = new JsonArray();
                for (Object[] p : PRODUCTS) {
                    JsonObject o = new JsonObject();
                    o.addProperty("productId", (String) p[0]);
                    o.addProperty("Title", (String) p[1]);
                    o.addProperty("PriceValue", (Double) p[3]);
                    o.addProperty("PriceText", String.format(Locale.US, "%.2f", (Double) p[3]));
                    o.addProperty("currency", "USD");
                    list.add(o);
                }
                rd.add("VPNProducts", list);
                return ok(rd);
            }
            case "PaypalConfirm":
                if (!data.has("confirm")) return error("no payment confirmation");
                return purchase(find(str(data, "username")), str(data, "productId"));
            case "StripeConfirm": {
                String token = str(data, "Token");
                if (token == null || token.isEmpty()) return error("no card token");
                return purchase(find(str(data, "username")), str(data, "productId"));
            }
            case "CreatePaid": {
                Account a = find(str(data, "username"));
                if (a == null) a = byDevice.get(str(data, "uuid"));
                return purchase(a, str(data, "productId"));
            }
            case "DxpayPrepare": {
                Account a = find(str(data, "username"));
                String productId = str(data, "productId");
                if (a == null || product(productId) == null) return error("unknown account or product");
                String orderId = "DX" + System.currentTimeMillis() + (100 + random.nextInt(900));
                orders.put(orderId, new String[]{a.username, productId, null});
                JsonObject rd = new JsonObject();
                rd.addProperty("orderId", orderId);
                return ok(rd);
            }
            case "DxpayConfirm": {
                String[] order = orders.get(str(data, "orderId"));
                if (order == null) return error("unknown order");
                Account a = find(order[0]);
                if (order[2] == null) {
                    order[2] = "paid";
                    extend(a, order[1]);
                }
                return ok(configAndNas(a));
            }
            case "share2invite": {
                Account a = byDevice.get(str(data, "uuid"));
                if (a == null) a = find(str(data, "username"));
                if (a == null) return error("unknown account");
                a.expiration = plus(later(a.expiration), Calendar.DAY_OF_MONTH, 1);
                JsonObject rd = new JsonObject();
                rd.addProperty("expiration", format(a.expiration));
                return ok(rd);
            }
            default:
                return error("unknown api_method " + method);
        }
    }

    // ------------------------------------------------------------------ accounts

    private Account newTrial(String uuid) {
        Account a = newAccount(uuid, "wahoo" + (100000 + random.nextInt(900000)), randomText(8));
        a.groupname = TRIAL_GROUP;
        a.days = TRIAL_DAYS;
        a.expiration = plus(new Date(), Calendar.DAY_OF_MONTH, TRIAL_DAYS);
        return a;
    }

    private Account newAccount(String uuid, String username, String password) {
        Account a = new Account();
        a.uuid = uuid;
        a.username = username;
        a.password = password;
        a.invitation = randomText(6).toUpperCase(Locale.US);
        a.psk = randomText(16);
        accounts.add(a);
        if (uuid != null) byDevice.put(uuid, a);
        return a;
    }

    /** The account whose username or bound email is {@code name}. */
    private Account find(String name) {
        if (name == null || name.isEmpty()) return null;
        for (Account a : accounts)
            if (name.equals(a.username) || name.equals(a.email)) return a;
        return null;
    }

    private JsonObject purchase(Account a, String productId) {
        if (a == null || product(productId) == null) return error("unknown account or product");
        extend(a, productId);
        return ok(configAndNas(a));
    }

    private void extend(Account a, String productId) {
        a.expiration = plus(later(a.expiration), Calendar.MONTH, (Integer) product(productId)[2]);
        a.groupname = PAID_GROUP;
        a.days = 0;
    }

    private static Object[] product(String productId) {
        for (Object[] p : PRODUCTS)
            if (p[0].equals(productId)) return p;
        return null;
    }

    private JsonObject configAndNas(Account a) {
        JsonObject c = new JsonObject();
        c.addProperty("uuid", a.uuid);
        c.addProperty("username", a.username);
        c.addProperty("password", a.password);
        c.addProperty("expiration", format(a.expiration));
        c.addProperty("groupname", a.groupname);
        c.addProperty("psk", a.psk);
        c.addProperty("email", a.email == null ? "" : a.email);
        c.addProperty("Simultaneous", String.valueOf(a.simultaneous));
        c.addProperty("days", String.valueOf(a.days));
        c.addProperty("invitation", a.invitation);
        JsonObject rd = new JsonObject();
        rd.add("config", c);
        rd.add("nas", nas(a.groupname));
        return rd;
    }

    private static JsonArray nas(String group) {
        boolean trial = TRIAL_GROUP.equals(group) || "test".equals(group);
        JsonArray list = new JsonArray();
        for (int i = 0; i < SERVERS.length; i++) {
            JsonObject n = new JsonObject();
            n.addProperty("server", SERVERS[i][0]);
            n.addProperty("ip", SERVERS[i][1]);
            n.addProperty("enabled", !trial || !SERVERS[i][2].isEmpty());
            n.addProperty("checked", i == 0);
            list.add(n);
        }
        return list;
    }

    // ------------------------------------------------------------------ helpers

    /** The time format the app parses: "dd MMM yyyy HH:mm", Asia/Shanghai. */
    public static String format(Date date) {
        SimpleDateFormat fmt = new SimpleDateFormat("dd MMM yyyy HH:mm", Locale.US);
        fmt.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        return fmt.format(date);
    }

    private static Date later(Date expiration) {
        Date now = new Date();
        return expiration == null || expiration.before(now) ? now : expiration;
    }

    private static Date plus(Date from, int field, int amount) {
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("Asia/Shanghai"));
        c.setTime(from);
        c.add(field, amount);
        return c.getTime();
    }

    private String randomText(int n) {
        String chars = "abcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static JsonObject ok(JsonObject responseData) {
        JsonObject r = new JsonObject();
        r.addProperty("IsError", false);
        r.addProperty("ErrorMessage", "");
        r.add("ResponseData", responseData);
        return r;
    }

    private static JsonObject error(String message) {
        JsonObject r = new JsonObject();
        r.addProperty("IsError", true);
        r.addProperty("ErrorMessage", message);
        return r;
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
