/*
 * Stand-in routes of the payment channels' result-query servers (payment services, not rebuilt),
 * answered through the gateway stand-in (GatewayServer), written from the SDK's callers: the
 * Heemoney query (jhpay.heemoney.com /DirectPay/query.aspx, XML), the Tubei order query
 * (api.tubeipay.com /v1/pay/orderquery, XML) and the YouLuo trade-state query (a POST with
 * prepay_id to the order's YouLuo pay URL, host youluo.paygate.example, JSON). Each names the
 * gateway's order by its bizcode and says unpaid unless the gateway settles it as paid (only when a
 * test set gw.paid).
 */
package stubs.gateway;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueryRoutes {

    /** Host of the YouLuo pay URLs that the gateway's YouLuo orders carry. */
    public static final String YOULUO_HOST = "youluo.paygate.example";

    /** The reply body for a query route, or null when the request is not one. */
    public static String answer(GatewayServer gw, String host, String path, String query, String body) {
        if ("jhpay.heemoney.com".equals(host) && "/DirectPay/query.aspx".equals(path)) {
            Map<String, String> form = GatewayServer.form(body);
            boolean paid = gw.settle(gw.order(String.valueOf(form.get("agent_bill_id"))));
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?><root><ret_code>0000</ret_code>"
                    + "<agent_bill_id>" + xml(form.get("agent_bill_id")) + "</agent_bill_id>"
                    + "<result>" + (paid ? "1" : "0") + "</result></root>";
        }
        if ("api.tubeipay.com".equals(host) && "/v1/pay/orderquery".equals(path)) {
            Matcher m = Pattern.compile("<out_trade_no>(.*?)</out_trade_no>").matcher(body);
            boolean paid = m.find() && gw.settle(gw.order(m.group(1)));
            return "<xml><return_code><![CDATA[SUCCESS]]></return_code>"
                    + "<result_code><![CDATA[SUCCESS]]></result_code>"
                    + "<trade_state><![CDATA[" + (paid ? "SUCCESS" : "NOTPAY") + "]]></trade_state></xml>";
        }
        String prepayId = GatewayServer.form(body).get("prepay_id");
        if (YOULUO_HOST.equals(host) && prepayId != null) {
            boolean paid = gw.settle(gw.order(prepayId));
            JsonObject reply = new JsonObject();
            reply.addProperty("trade_state", paid ? "SUCCESS" : "NOTPAY");
            return reply.toString();
        }
        return null;
    }

    private static String xml(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
