/*
 * Stand-in for the payment SDK's gateway, a billing service (the *.paygate.example hosts of the
 * pay tasks: pay info, order, result query). Written from the SDK's callers only. It listens on
 * 127.0.0.1; the app reaches it through its "paygate_base" setting, so https://HOST/PATH comes in
 * as /HOST/PATH. Every request goes to QueryRoutes first (the channels' query servers).
 * It answers unpaid. Only a test sets `paid`; then a result query first confirms the order to its
 * notify URL (DxpayConfirm, loopback only) and answers paid.
 */
package stubs.gateway;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GatewayServer {

    /** Set by tests only: orders count as paid. */
    public volatile boolean paid;
    /** Orders are paid on the gateway's H5 page (the details carry IsH5 1). */
    public volatile boolean h5;
    /** The channel that an order's PayType gets: "PaymentType/SubType" of the pay details. */
    public final Map<String, String> channels = new ConcurrentHashMap<>();
    /** Set by tests only: bodies answered (status 200) for a path "/HOST/PATH" in place of its route's. */
    public final Map<String, String> replies = new ConcurrentHashMap<>();

    /** One order as the SDK submitted it. */
    public static class Order {
        public String bizcode;
        public String orderId;
        public String goodsName;
        public String price;
        public String payType;
        public String notifyUrl;
        public String appId;
        public String appKey;
        public boolean confirmed;
    }

    private final HttpServer server;
    private final List<Order> orders = new ArrayList<>();
    private int next = 1;

    private GatewayServer() throws IOException {
        channels.put("PAY_ZFB", "1/1");
        channels.put("PAY_WX", "5/1");
        channels.put("PAY_WX_APP", "5/1");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static GatewayServer start() {
        try {
            return new GatewayServer();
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

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders);
    }

    /** The order with this bizcode (also its trade number) or merchant order id. */
    public synchronized Order order(String id) {
        for (Order o : orders) {
            if (o.bizcode.equals(id) || o.orderId.equals(id)) {
                return o;
            }
        }
        return null;
    }

    /**
     * Whether the order is paid. When it is, the order is first confirmed once to its notify URL;
     * an order whose confirmation fails counts as unpaid.
     */
    public boolean settle(Order o) {
        if (!paid || o == null) {
            return false;
        }
        synchronized (o) {
            if (!o.confirmed) {
                o.confirmed = confirm(o);
            }
            return o.confirmed;
        }
    }

    private boolean confirm(Order o) {
        try {
            URL url = new URL(o.notifyUrl);
            if (!InetAddress.getByName(url.getHost()).isLoopbackAddress()) {
                return false;
            }
            JsonObject data = new JsonObject();
            data.addProperty("orderId", o.orderId);
            JsonObject req = new JsonObject();
            req.addProperty("api_method", "DxpayConfirm");
            req.addProperty("api_id", "gateway");
            req.addProperty("api_key", "gateway");
            req.add("api_data", data);
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = c.getOutputStream()) {
                out.write(req.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (c.getResponseCode() != 200) {
                return false;
            }
            try (InputStream in = c.getInputStream()) {
                JsonObject answer = new Gson().fromJson(new String(readAll(in), StandardCharsets.UTF_8), JsonObject.class);
                return answer != null && answer.has("IsError") && !answer.get("IsError").getAsBoolean();
            }
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        String full = ex.getRequestURI().getPath();
        String[] parts = full.replaceFirst("^/", "").split("/", 2);
        String host = parts[0];
        String path = parts.length > 1 ? "/" + parts[1] : "/";
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String reply;
        try {
            reply = replies.containsKey(full) ? replies.get(full) : QueryRoutes.answer(this, host, path, query, body);
            if (reply == null) {
                reply = route(host, path, form(body));
            }
        } catch (RuntimeException e) {
            reply = null;
        }
        byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String route(String host, String path, Map<String, String> form) {
        if (host.equals("emt.paygate.example") && path.equals("/api/pay/info")) {
            if (empty(form.get("appId")) || empty(form.get("appKey"))) {
                return answer(101, "appId/appKey missing");
            }
            return answer(100, "ok");
        }
        if (host.equals("pay.paygate.example") && path.equals("/API/PAY/JmPay")) {
            return newOrder(form);
        }
        if (host.equals("pay.paygate.example") && path.equals("/api/pay/Qusery")) {
            return query(form);
        }
        return null;
    }

    private String newOrder(Map<String, String> form) {
        for (String key : new String[]{"appId", "appKey", "orderId", "goods_name", "price", "paymode_id", "notify_url"}) {
            if (empty(form.get(key))) {
                return answer(101, key + " missing");
            }
        }
        Order o = new Order();
        synchronized (this) {
            o.bizcode = "GW" + (next++);
            orders.add(o);
        }
        o.orderId = form.get("orderId");
        o.goodsName = form.get("goods_name");
        o.price = form.get("price");
        o.payType = form.get("paymode_id");
        o.notifyUrl = form.get("notify_url");
        o.appId = form.get("appId");
        o.appKey = form.get("appKey");

        String[] channel = channels.getOrDefault(o.payType, "0/0").split("/");
        String time = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
        String nonce = md5(o.bizcode + time).substring(0, 16);
        Map<String, Object> d = new HashMap<>();
        d.put("PaymentType", channel[0]);
        d.put("SubType", channel[1]);
        if (h5) {
            d.put("IsH5", 1);
        }
        if (channel[0].equals("1") && channel[1].equals("1")) {
            // This order string has no biz_content, sign, charset or timestamp, unlike a real
            // alipay.trade.app.pay order string, which carries out_trade_no and total_amount
            // inside a signed biz_content.
            d.put("data", "app_id=" + o.appId + "&method=alipay.trade.app.pay&out_trade_no=" + o.bizcode
                    + "&total_amount=" + o.price);
        } else if (channel[0].equals("2") && channel[1].equals("3")) {
            d.put("data", "https://youluo.paygate.example/pay?order=" + o.bizcode);
        } else {
            d.put("data", "https://pay.paygate.example/page/" + o.bizcode);
        }
        d.put("goodsname", o.goodsName);
        d.put("token_id", o.bizcode);
        d.put("prepay_id", o.bizcode);
        d.put("agent_id", "1001");
        d.put("agent_bill_id", o.bizcode);
        d.put("agent_bill_time", time);
        d.put("key", md5("agent" + o.appKey));
        d.put("mch_id", "1001");
        d.put("nonce_str", nonce);
        d.put("out_trade_no", o.bizcode);
        // The WeChat fields are made up from the order. The appid only puts wx in front of the
        // SDK's appId, partnerid is a fixed id and prepayid is the gateway's bizcode. WeChat Pay
        // instead uses the merchant's registered ids and a prepay id returned by WeChat's unified
        // order.
        d.put("appid", "wx" + o.appId);
        d.put("partnerid", "1001");
        d.put("prepayid", o.bizcode);
        d.put("pkg", "Sign=WXPay");
        d.put("noncestr", nonce);
        d.put("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        d.put("sign", md5("appid=wx" + o.appId + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=1001&prepayid="
                + o.bizcode + "&timestamp=" + d.get("timestamp") + "&key=" + o.appKey).toUpperCase());

        JsonObject a = answerObject(100, "ok");
        a.addProperty("appId", o.appId);
        a.addProperty("appKey", o.appKey);
        a.addProperty("bizcode", o.bizcode);
        a.addProperty("ExtraData", new Gson().toJson(d));
        return a.toString();
    }

    /** The SDK's result query: signed with the order's app key; o_state 1 paid, 0 not paid. */
    private String query(Map<String, String> form) {
        Order o = order(form.getOrDefault("bizcode", ""));
        if (o == null) {
            return answer(104, "no such order");
        }
        String signed = "appid=" + form.get("appid") + "&bizcode=" + form.get("bizcode") + "&code=" + form.get("code")
                + "&timestamp=" + form.get("timestamp") + "&key=" + o.appKey;
        if (!md5(signed).equals(form.get("sign")) || !o.appId.equals(form.get("appid"))) {
            return answer(103, "sign error");
        }
        JsonObject a = answerObject(100, "ok");
        a.addProperty("o_state", settle(o) ? 1 : 0);
        a.addProperty("trade_no", o.bizcode);
        a.addProperty("trade_price", o.price);
        return a.toString();
    }

    // ------------------------------------------------------------------ helpers

    private static JsonObject answerObject(int code, String message) {
        JsonObject a = new JsonObject();
        a.addProperty("ErrorCode", code);
        a.addProperty("Message", message);
        return a;
    }

    private static String answer(int code, String message) {
        return answerObject(code, message).toString();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** Lower-case hex MD5 of the UTF-8 text. */
    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A form-encoded body as a map. */
    public static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        if (body == null || body.isEmpty()) {
            return m;
        }
        try {
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                m.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (IOException | IllegalArgumentException e) {
            m.clear();
        }
        return m;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
