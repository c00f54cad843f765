/*
 * Drives the payment SDK end to end under Robolectric: each test opens DxpayActivity from
 * MainActivity through MultiPayActivity, buys a product with Alipay or WeChat, and lets a
 * GatewayServer choose which channel answers. The gateway's channels, replies, paid flag and
 * orders are shared state that tests change between purchases, so later buys reuse the same
 * DxpayActivity and find their order by its position in gw.orders(). Outcomes are read in two
 * ways. waitFailure scans DxpayActivity's log with a cursor, so each expected failure is consumed
 * once. waitPaid checks both the activity result and the backend account's group.
 */
package me.bratalor.wahoovpn;

import static me.bratalor.wahoovpn.TestSupport.launchStarted;
import static me.bratalor.wahoovpn.TestSupport.returnResult;
import static me.bratalor.wahoovpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.heepay.plugin.api.HeepayPayActivity;

import app.pay.dispatch.WxPayDispatcher;
import com.google.gson.Gson;

import dxtx.dj.pay.pay_util.bean.PayDetailBean;
import dxtx.dj.pay.ui.AlPaySyntonyActivity;
import dxtx.dj.pay.ui.PayWebActivity;
import dxtx.dj.pay.ui.WxPaySyntonyActivity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import me.bratalor.wahoovpn.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import stubs.backend.BackendServer;
import stubs.gateway.GatewayServer;

/** The payment SDK's channels, from DxpayActivity's Alipay or WeChat choice. */
@RunWith(RobolectricTestRunner.class)
public class PayChannelsTest {

    /**
     * Compared as the errorMsg tail of a PayBack log line in waitFailure, by the several channels
     * that report this generic message.
     */
    private static final String FAIL = "支付失败";
    /**
     * A fresh backend per test, from TestSupport.backend(); account() reads the device's account
     * from it.
     */
    private BackendServer backend;
    /**
     * Started in setUp and stopped in tearDown, so orders and flags never carry from one test to
     * the next.
     */
    private GatewayServer gw;
    private MainActivity main;

    @Before
    public void setUp() {
        // The backend must exist first, because startMain writes its URL into preferences and
        // waits for the first fetches.
        backend = TestSupport.backend();
        gw = GatewayServer.start();
        main = TestSupport.startMain(backend);
        // Set only after MainActivity exists, because it writes into the app's "wahoo"
        // preferences, which several tests switch in the middle of a flow.
        gateway(gw.baseUrl());
    }

    @After
    public void tearDown() {
        // The answerer is a static hook, so it is cleared here or a later test's PayTask calls
        // would run this test's lambda.
        PayTask.answerer = null;
        gw.stop();
    }

    /**
     * Registers a package so the SDK's installed-app check passes; missingAppFailsWithItsMessage
     * installs none to reach the not-installed branch.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(main.getPackageManager()).installPackage(info);
    }

    /**
     * Clicks row 1 of the main list, builds MultiPayActivity from the intent it started, and takes
     * the Alipay button into DxpayActivity. It then waits until the product list has at least one
     * item; the returned activity serves every buy in a test.
     */
    private DxpayActivity dxpay() {
        ((ListView) main.findViewById(R.id.mainListView)).performItemClick(null, 1, 1);
        MultiPayActivity multi = launchStarted(main, MultiPayActivity.class);
        multi.findViewById(R.id.pay_alipay).performClick();
        DxpayActivity d = launchStarted(multi, DxpayActivity.class);
        ListView list = d.findViewById(R.id.alipay_list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return d;
    }

    /** Buys the first product with Alipay or WeChat, the gateway naming {@code channel}. */
    private void buy(DxpayActivity d, boolean alipay, String channel) {
        // Keyed by the gateway's code for the chosen app; the value is the channel string the
        // gateway hands back for the next order.
        gw.channels.put(alipay ? "PAY_ZFB" : "PAY_WX", channel);
        // Remembering the current dialog lets the wait below tell a new choice dialog from one
        // left by an earlier buy.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        ((ListView) d.findViewById(R.id.alipay_list)).performItemClick(null, 0, 0);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
        // In the choice dialog, the positive button takes Alipay and the negative button takes
        // WeChat.
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(alipay ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    private void waitStarted() {
        // Peeking leaves the intent queued, so open() can still take it.
        waitFor(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
    }

    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        waitStarted();
        // Taking the intent removes it, so the next open() sees the next start; the activity is
        // built with the same intent so it gets the SDK's extras.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** DxpayActivity's log lines that waitFailure has gone past. */
    private int heard;

    /** Waits for DxpayActivity's PayBack to hear, next, failure with this code and message. */
    private void waitFailure(int code, String msg) {
        // Only the end of the log line is matched, so any prefix before "Code = " is ignored;
        // waitFailure(-1, FAIL) needs a line ending "Code = -1 , errorMsg = " followed by FAIL.
        String line = "Code = " + code + " , errorMsg = " + msg;
        waitFor(() -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DxpayActivity");
            // Starting at heard keeps an older identical failure from satisfying a later wait; a
            // match at index 5 sets heard to 6.
            for (int i = heard; i < logs.size(); i++) {
                if (logs.get(i).msg.endsWith(line)) {
                    heard = i + 1;
                    return true;
                }
            }
            return false;
        });
    }

    /** Sets the gateway address that the SDK's requests go to. */
    private void gateway(String base) {
        // commit writes synchronously, so the SDK's next request already reads the new base.
        main.getSharedPreferences("wahoo", Context.MODE_PRIVATE).edit().putString("paygate_base", base).commit();
    }

    /** Waits for success: the account refetched as paid, and returned. */
    private void waitPaid(DxpayActivity d) {
        waitFor(() -> shadowOf(d).getResultCode() == Activity.RESULT_OK);
        // A successful result alone does not pass; the backend must also hold the account in the
        // paid group.
        assertEquals(BackendServer.PAID_GROUP, account().groupname);
    }

    private BackendServer.Account account() {
        // Accounts are keyed by the device's ANDROID_ID, which launchMain sets when it is missing.
        return backend.account(Settings.Secure.getString(main.getContentResolver(), Settings.Secure.ANDROID_ID));
    }

    private void pay(GatewayServer.Order o) {
        // paid makes the gateway's result queries answer paid; settle must also accept this order,
        // or the test fails here.
        gw.paid = true;
        assertTrue(gw.settle(o));
    }

    @Test
    public void alipayAppPay() {
        install("com.eg.android.AlipayGphone");
        DxpayActivity d = dxpay();
        // With no answerer set, this first buy is expected to fail with -1 and leave the account
        // on trial.
        buy(d, true, "1/1");
        waitFailure(-1, FAIL);
        assertEquals(BackendServer.TRIAL_GROUP, account().groupname);

        String[] orderInfo = new String[1];
        // The answerer captures the order string the SDK passes to PayTask. It settles order 1,
        // since the failed buy created order 0, and returns status 9000.
        PayTask.answerer = info -> {
            orderInfo[0] = info;
            pay(gw.orders().get(1));
            return Map.of("resultStatus", "9000", "result", "{}", "memo", "");
        };
        buy(d, true, "1/1");
        waitPaid(d);
        // The order string must carry the gateway's bizcode as out_trade_no, which ties the SDK's
        // request to the order that was settled.
        assertTrue(orderInfo[0].contains("out_trade_no=" + gw.orders().get(1).bizcode));
    }

    @Test
    public void heepayPagesMapRespCodes() {
        install("com.eg.android.AlipayGphone");
        install("com.tencent.mm");
        DxpayActivity d = dxpay();
        buy(d, true, "1/2");
        AlPaySyntonyActivity alPay = open(AlPaySyntonyActivity.class).get();
        HeepayPayActivity plugin = launchStarted(alPay, HeepayPayActivity.class);
        // The plugin receives the gateway's bizcode as its token.
        assertEquals(gw.orders().get(0).bizcode, plugin.getIntent().getStringExtra("token_id"));
        returnResult(alPay, plugin); // the stand-in: unpaid, respCode 00
        waitFailure(0, "00");
        // The sync activity finishes after relaying the failure.
        assertTrue(alPay.isFinishing());

        buy(d, false, "2/2");
        WxPaySyntonyActivity wx = open(WxPaySyntonyActivity.class).get();
        Intent request = shadowOf(wx).getNextStartedActivityForResult().intent;
        // A respCode of -1 with a message is relayed as failure -1 carrying that message.
        shadowOf(wx).receiveResult(request, 4128, new Intent().putExtra("respCode", "-1").putExtra("respMessage", "cancelled"));
        waitFailure(-1, "cancelled");

        // an Alipay result string in respMessage
        buy(d, true, "1/2");
        alPay = open(AlPaySyntonyActivity.class).get();
        request = shadowOf(alPay).getNextStartedActivityForResult().intent;
        // Order 2, the third buy, is settled before the result arrives, so the refetch after
        // success finds the account paid.
        pay(gw.orders().get(2));
        // The braces and the semicolon inside result must not stop resultStatus 9000 from being
        // read as success.
        shadowOf(alPay).receiveResult(request, 4128,
                new Intent().putExtra("respMessage", "resultStatus={9000};memo={};result={\"a\":\"b;c\"}"));
        waitPaid(d);

        // a UnionPay success that also carries a message is heard once, as success
        buy(d, true, "1/2");
        alPay = open(AlPaySyntonyActivity.class).get();
        request = shadowOf(alPay).getNextStartedActivityForResult().intent;
        // Only the log lines written after this count are examined.
        int seen = ShadowLog.getLogsForTag("DxpayActivity").size();
        shadowOf(alPay).receiveResult(request, 4128, new Intent().putExtra("respCode", "01").putExtra("respMessage", "paid"));
        // Draining the looper lets any duplicate callback log before the check.
        shadowOf(Looper.getMainLooper()).idle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("DxpayActivity");
        // Exactly one payment outcome line may appear; respCode 01 with a message must not also be
        // reported as a failure.
        assertEquals(List.of("支付成功____"), logs.subList(seen, logs.size()).stream()
                .map(l -> l.msg).filter(m -> m.startsWith("支付")).collect(Collectors.toList()));
    }

    /**
     * Searches depth-first for the first WebView under v and returns null if there is none; used
     * to reach the page inside PayWebActivity.
     */
    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    @Test
    public void webPagesQueryResultOnReturn() {
        install("com.tencent.mm");
        DxpayActivity d = dxpay();
        buy(d, false, "2/4"); // Heemoney web page
        ActivityController<PayWebActivity> web = open(PayWebActivity.class);
        WebView view = webView(web.get().getWindow().getDecorView());
        String page = "https://pay.paygate.example/page/" + gw.orders().get(0).bizcode;
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        // The weixin: link is intercepted rather than loaded, and main starts it as an external
        // intent.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "weixin://wap/pay?prepayid=1"));
        assertEquals("weixin://wap/pay?prepayid=1", shadowOf(main).getNextStartedActivityForResult().intent.getDataString());
        // Pausing and resuming acts out a return from the pay app; the resume queries the result,
        // and with the gateway unpaid the query ends in failure and closes the page.
        web.pause().resume();
        waitFailure(-1, FAIL);
        assertTrue(web.get().isFinishing());

        buy(d, false, "2/5"); // Tubei page, paid
        web = open(PayWebActivity.class);
        gw.paid = true;
        web.pause().resume();
        waitPaid(d);
        // confirmed shows that the SDK reported the paid order back to the gateway.
        assertTrue(gw.orders().get(1).confirmed);

        // back leaves a page that the user has not yet left for the pay app
        buy(d, false, "2/4");
        web = open(PayWebActivity.class);
        // With no hand-off to the pay app yet, back closes the page with its own message and sends
        // no query.
        web.get().onBackPressed();
        waitFailure(-1, "支付关闭");
        assertTrue(web.get().isFinishing());
    }

    @Test
    public void errorStatusesFailAndFreeTheirConnections() {
        install("com.tencent.mm");
        DxpayActivity d = dxpay();
        String down = gw.baseUrl() + "/down"; // every path there answers 404
        // the order (two failures would hold both connections that one server gets)
        gateway(down);
        for (int i = 0; i < 2; i++) {
            buy(d, false, "2/4");
            // A 404 on order creation surfaces as code 400 with a fixed message, not as the HTTP
            // status.
            waitFailure(400, "未知异常");
        }
        // the Heemoney result query
        for (int i = 0; i < 2; i++) {
            gateway(gw.baseUrl());
            buy(d, false, "2/4");
            ActivityController<PayWebActivity> web = open(PayWebActivity.class);
            // The order is created against the working gateway; only the query run at resume meets
            // the 404.
            gateway(down);
            web.pause().resume();
            waitFailure(-1, "请求失败");
        }
        // the gateway's own result query, from the H5 page's button
        gw.h5 = true;
        for (int i = 0; i < 2; i++) {
            gateway(gw.baseUrl());
            buy(d, false, "2/4");
            ActivityController<PayWebActivity> web = open(PayWebActivity.class);
            // The resume runs while the gateway still answers; the base is switched afterwards and
            // the looper drained, so only the button's query fails.
            web.pause().resume();
            gateway(down);
            shadowOf(Looper.getMainLooper()).idle();
            ((ViewGroup) webView(web.get().getWindow().getDecorView()).getParent()).getChildAt(1).performClick();
            waitFailure(-1, "网络请求结果失败");
        }
        // the next order still goes through
        gateway(gw.baseUrl());
        buy(d, false, "2/4");
        // open() passes only if a new PayWebActivity starts, which shows the earlier failures left
        // the client able to place orders.
        open(PayWebActivity.class);
    }

    @Test
    public void offlineResultQueriesFail() {
        install("com.tencent.mm");
        DxpayActivity d = dxpay();
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so each pass can restore connectivity before the next channel.
        NetworkInfo online = cm.getActiveNetworkInfo();
        for (String channel : new String[]{"2/4", "2/5"}) { // Heemoney, Tubei
            buy(d, false, channel);
            ActivityController<PayWebActivity> web = open(PayWebActivity.class);
            // The network is dropped only after the page is open, so the check that fails is the
            // one at resume.
            shadowOf(cm).setActiveNetworkInfo(null);
            web.pause().resume();
            waitFailure(-1, "网络不通");
            assertTrue(web.get().isFinishing());
            shadowOf(cm).setActiveNetworkInfo(online);
        }
    }

    @Test
    public void malformedGatewayAnswersFail() {
        install("com.eg.android.AlipayGphone");
        install("com.tencent.mm");
        DxpayActivity d = dxpay();
        // Replies are keyed by host and path; an entry there replaces the gateway's normal answer
        // for that request.
        String order = "/pay.paygate.example/API/PAY/JmPay";
        JsonObject answer = JsonParser.parseString(
                "{\"ErrorCode\":100,\"Message\":\"ok\",\"appId\":\"a\",\"appKey\":\"k\",\"bizcode\":\"GW9\"}").getAsJsonObject();
        // The answer has a bizcode but no ExtraData, so the SDK finds no pay details.
        gw.replies.put(order, answer.toString()); // no pay details
        buy(d, true, "1/1");
        waitFailure(-1, "支付信息异常");
        // Alipay app pay whose data is a web link
        answer.addProperty("ExtraData", "{\"PaymentType\":\"1\",\"SubType\":\"1\",\"data\":\"https://pay.paygate.example/page/GW9\"}");
        gw.replies.put(order, answer.toString());
        buy(d, true, "1/1");
        waitFailure(-1, FAIL);
        // Removing the entry lets the next order get the gateway's normal answer.
        gw.replies.remove(order);
        // a Heemoney result query that answers no XML
        gw.replies.put("/jhpay.heemoney.com/DirectPay/query.aspx", "");
        buy(d, false, "2/4");
        ActivityController<PayWebActivity> web = open(PayWebActivity.class);
        web.pause().resume();
        waitFailure(-1, FAIL);
        assertTrue(web.get().isFinishing());
    }

    @Test
    public void unknownWechatChannelFailsAndClosesTheDialog() {
        install("com.tencent.mm");
        DxpayActivity d = dxpay();
        buy(d, false, "5/9");
        waitFailure(-1, FAIL);
        // The failure also dismisses the dialog DxpayActivity showed for the order.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // a caller without a PayBack
        PayDetailBean bean = new Gson().fromJson("{\"PaymentType\":\"9\",\"SubType\":\"1\"}", PayDetailBean.class);
        // The test passes only if startPay with no PayBack returns without throwing on the unknown
        // payment type.
        new WxPayDispatcher(d, data -> { }).startPay(bean, null);
    }

    @Test
    public void youLuoQueriesTradeStateOnReturn() {
        install("com.tencent.mm");
        DxpayActivity d = dxpay();
        buy(d, false, "2/3");
        ActivityController<WxPaySyntonyActivity> wx = open(WxPaySyntonyActivity.class);
        String bizcode = gw.orders().get(0).bizcode;
        // The sync activity has main open the gateway's pay link carrying the order and
        // type=android.
        assertEquals("https://youluo.paygate.example/pay?order=" + bizcode + "&type=android",
                shadowOf(main).getNextStartedActivityForResult().intent.getDataString());
        // The resume triggers the trade-state query; with the gateway unpaid it reports failure
        // and finishes the screen.
        wx.pause().resume();
        waitFailure(-1, "未支付");
        assertTrue(wx.get().isFinishing());

        buy(d, false, "2/3");
        wx = open(WxPaySyntonyActivity.class);
        gw.paid = true;
        wx.pause().resume();
        waitPaid(d);
    }

    @Test
    public void wechatAppPayReachesEntryActivity() {
        install("com.tencent.mm");
        DxpayActivity d = dxpay();
        buy(d, false, "5/1");
        WxPaySyntonyActivity wx = open(WxPaySyntonyActivity.class).get();
        // The sync activity finishes as soon as it has handed off.
        assertTrue(wx.isFinishing());
        Intent answer = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
        // The payDetailBean inside the Data extra supplies the values that the request bundle must
        // carry.
        JsonObject order = JsonParser.parseString(wx.getIntent().getStringExtra("Data"))
                .getAsJsonObject().getAsJsonObject("payDetailBean");
        Bundle req = answer.getBundleExtra("wx_req");
        // Each pair maps a field name in the gateway JSON to its key in the wx_req bundle.
        String[][] fields = {{"appid", "appId"}, {"partnerid", "partnerId"}, {"prepayid", "prepayId"},
                {"pkg", "packageValue"}, {"noncestr", "nonceStr"}, {"timestamp", "timeStamp"}, {"sign", "sign"}};
        for (String[] f : fields) assertEquals(order.get(f[0]).getAsString(), req.getString(f[1]));

        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup(); // the stand-in: cancelled
        waitFailure(-2, FAIL);

        pay(gw.orders().get(0));
        // The order is settled first; wx_errcode 0 then makes the entry activity report success,
        // and the refetch finds the account paid.
        answer.putExtra("wx_errcode", 0);
        Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup();
        waitPaid(d);
    }

    @Test
    public void missingAppFailsWithItsMessage() {
        // No packages are installed, so each buy fails with its install message and the account
        // stays on trial.
        DxpayActivity d = dxpay();
        buy(d, true, "1/1");
        waitFailure(-1, "手机没有安装 支付宝，请先安装支付宝");
        buy(d, false, "5/1");
        waitFailure(-1, "手机没有安装 微信，请先安装微信");
        assertEquals("手机没有安装 微信，请先安装微信", ShadowToast.getTextOfLatestToast());
        assertEquals(BackendServer.TRIAL_GROUP, account().groupname);
    }
}
