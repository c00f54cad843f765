/*
 * Covers the RMB purchase path: MainActivity opens MultiPayActivity, the Alipay button opens
 * DxpayActivity, and tapping a product sends DxpayPrepare and offers an Alipay or WeChat dialog.
 * The payment SDK then posts the order to a local gateway server, whose base URL setUp stores
 * under paygate_base before any activity starts. The SDK opens PayWebActivity, and the test drives
 * it: the gateway reports unpaid or paid depending on its paid flag. One test also calls the SDK's
 * pay entry point directly with bad arguments and checks each error message. Requests recorded by
 * the backend server are counted to show which API calls a step caused.
 */
package me.bratalor.wahoovpn;

import static me.bratalor.wahoovpn.TestSupport.launchStarted;
import static me.bratalor.wahoovpn.TestSupport.returnResult;
import static me.bratalor.wahoovpn.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import dxtx.dj.pay.api.PayuPlugin;
import dxtx.dj.pay.pay_util.enums.PayType;
import dxtx.dj.pay.pay_util.ui.OrderBean;
import dxtx.dj.pay.pay_util.ui.PayBack;
import dxtx.dj.pay.ui.PayWebActivity;
import stubs.backend.BackendServer;
import stubs.gateway.GatewayServer;

import static dxtx.dj.pay.pay_util.enums.LanguageHint.CHINA;

/** RMB purchase through the bundled payment SDK, from MainActivity's start to the gateway and back. */
@RunWith(RobolectricTestRunner.class)
public class DxpayJobsTest {

    private Application app;
    private BackendServer backend;
    private GatewayServer gateway;
    private MainActivity main;
    private MultiPayActivity multi;
    private DxpayActivity dxpay;

    @Before
    public void setUp() {
        // The preference is committed before openProducts starts MainActivity, so the SDK reads
        // the gateway address from the first request on.
        app = RuntimeEnvironment.getApplication();
        gateway = GatewayServer.start();
        app.getSharedPreferences("wahoo", Context.MODE_PRIVATE).edit()
                .putString("paygate_base", gateway.baseUrl()).commit();
    }

    @After
    public void tearDown() {
        // Only the gateway is started in setUp; backend and main are built by openProducts in each
        // test that needs them.
        gateway.stop();
    }

    /** Main screen -> purchase -> RMB button -> product list. */
    private ListView openProducts() {
        backend = TestSupport.backend();
        main = TestSupport.startMain(backend);
        ((ListView) main.findViewById(R.id.mainListView)).performItemClick(null, 1, 1);
        multi = launchStarted(main, MultiPayActivity.class);
        multi.findViewById(R.id.pay_alipay).performClick();
        dxpay = launchStarted(multi, DxpayActivity.class);
        final ListView list = dxpay.findViewById(R.id.alipay_list);
        // The list is ready only once the adapter holds all three products loaded from the
        // backend.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    /** Taps the first product and waits for the method dialog that follows DxpayPrepare. */
    private AlertDialog tapFirstProduct(ListView list) {
        final AlertDialog before = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        list.performItemClick(null, 0, 0);
        // The dialog must be both new and showing, because the latest dialog from an earlier step
        // may still be reported.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private long count(String method) {
        return backend.requests().stream()
                .filter(r -> method.equals(r.get("api_method").getAsString())).count();
    }

    @Test
    public void productsShowInRmbAndTapOffersAlipayOrWechat() {
        // The expected prices imply rounding to whole yuan: 4.99 × 7.0 = 34.93 shows as RMB 35.0,
        // and 12.99 × 7.0 = 90.93 shows as RMB 91.0.
        ListView list = openProducts();
        // 4.99, 12.99 and 39.99 USD at 7.0
        String[] prices = {"RMB 35.0", "RMB 91.0", "RMB 280.0"};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(prices[i], ((TextView) row.findViewById(R.id.vpn_price)).getText().toString());
        }
        AlertDialog dialog = tapFirstProduct(list);
        assertEquals(1, count("DxpayPrepare"));
        assertEquals("vpn_1month", backend.requests().stream()
                .filter(r -> "DxpayPrepare".equals(r.get("api_method").getAsString())).findFirst().get()
                .getAsJsonObject("api_data").get("productId").getAsString());
        // The positive button is Alipay and the negative button is WeChat; payOnH5Page relies on
        // this by clicking the positive one.
        assertEquals(app.getString(R.string.zhifubao), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.weixin), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void payRefusesBadOrders() {
        PayBack back = new PayBack() {
            @Override public void success() { }
            @Override public void failure(int code, String msg) { }
        };
        // Each row holds the app key, app id, order, callback and the error expected when exactly
        // one of them is empty, null or invalid.
        Object[][] cases = {
                {"", "id", new OrderBean("o1", "n", PayType.PAY_ZFB, "name", 1.0, ""), back, CHINA.AppKey_Null},
                {"key", null, new OrderBean("o1", "n", PayType.PAY_ZFB, "name", 1.0, ""), back, CHINA.AppId_Null},
                {"key", "id", new OrderBean("", "n", PayType.PAY_ZFB, "name", 1.0, ""), back, CHINA.OrderId_Null},
                {"key", "id", new OrderBean("o1", "n", PayType.PAY_ZFB, null, 1.0, ""), back, CHINA.OrderName_Null},
                {"key", "id", new OrderBean("o1", "n", PayType.PAY_ERROR, "name", 1.0, ""), back, CHINA.PayType_Null},
                {"key", "id", new OrderBean("o1", "n", PayType.PAY_WX, "name", 0.009, ""), back, CHINA.ShoppingPrice_Null},
                {"key", "id", new OrderBean("o1", "n", PayType.PAY_WX, "name", 1.0, ""), null, CHINA.CallBack_Null},
        };
        for (Object[] c : cases) {
            try {
                // Every case must throw, and a return from pay fails the test with the name of the
                // missing check.
                PayuPlugin.getPayPlugin().pay(app, (String) c[0], (String) c[1], (OrderBean) c[2], (PayBack) c[3]);
                fail("accepted: " + c[4]);
            } catch (RuntimeException e) {
                assertEquals(((CHINA) c[4]).getErrorMsg(), e.getMessage());
                // Only the price case, an amount of 0.009, throws a NumberFormatException; every
                // other case throws a plain RuntimeException with the same kind of message.
                assertEquals(c[4] == CHINA.ShoppingPrice_Null, e instanceof NumberFormatException);
            }
        }
        // Rejected calls never reach the gateway, so it has recorded no orders.
        assertTrue(gateway.orders().isEmpty());
    }

    /** Pays the first product by Alipay on the gateway's H5 page and asks for the result. */
    private void payOnH5Page(ListView list, int orders) {
        while (shadowOf(dxpay).getNextStartedActivity() != null) ; // screens started before
        tapFirstProduct(list).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // `orders` is the count the gateway must reach, 1 on the first payment and 2 on the
        // second, so the wait cannot be met by an order from an earlier call.
        waitFor(() -> gateway.orders().size() == orders && shadowOf(dxpay).peekNextStartedActivity() != null);
        Intent intent = shadowOf(dxpay).getNextStartedActivity();
        assertEquals(PayWebActivity.class.getName(), intent.getComponent().getClassName());
        // the user pays in the other app and comes back, then asks for the result
        ActivityController<PayWebActivity> web = Robolectric.buildActivity(PayWebActivity.class, intent).setup();
        // Pausing and resuming mimics the user coming back from the other app, which brings up the
        // page's result button.
        web.pause().resume();
        waitFor(() -> button(web.get().getWindow().getDecorView()).getVisibility() == View.VISIBLE);
        button(web.get().getWindow().getDecorView()).performClick();
        waitFor(() -> web.get().isFinishing());
    }

    private static Button button(View v) {
        // Searches depth first and returns the first Button in child order, or null if the tree
        // has none.
        if (v instanceof Button) return (Button) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = button(((ViewGroup) v).getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void gatewayAnswersUnpaidUntilATestPays() {
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        alipay.applicationInfo = new ApplicationInfo();
        alipay.applicationInfo.packageName = alipay.packageName;
        // The shadow package manager now reports a package under this name, so the SDK finds it
        // installed.
        shadowOf(app.getPackageManager()).installPackage(alipay);
        // The h5 flag is set before openProducts so that the first order already uses the H5 page.
        gateway.h5 = true;
        ListView list = openProducts();
        BackendServer.Account account = backend.account(
                Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID));
        Date expiration = account.expiration;
        // This baseline of GetVPNInfo calls lets the unpaid payment prove that it fetched nothing.
        long infos = count("GetVPNInfo");

        // unpaid: the order reaches the gateway by its PayType, the PayBack hears failure
        payOnH5Page(list, 1);
        GatewayServer.Order order = gateway.orders().get(0);
        assertEquals("PAY_ZFB", order.payType);
        // The gateway receives the backend's base URL plus this script path as its notify address.
        assertEquals(backend.baseUrl() + "/android_server_v6.php", order.notifyUrl);
        // Failure shows only as a log line from the PayBack, with code -1 and the SDK's PayFail
        // message.
        waitFor(() -> ShadowLog.getLogsForTag("DxpayActivity").stream()
                .anyMatch(l -> l.msg.contains("Code = -1 , errorMsg = " + CHINA.PayFail.getErrorMsg())));
        assertEquals(expiration, account.expiration);
        assertEquals(infos, count("GetVPNInfo"));
        assertFalse(dxpay.isFinishing());

        // paid: the gateway confirms the order, the account is fetched again and reaches the main screen
        gateway.paid = true;
        payOnH5Page(list, 2);
        waitFor(() -> shadowOf(dxpay).getResultCode() == Activity.RESULT_OK
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // One more GetVPNInfo shows the app fetched the account again after the gateway confirmed
        // the order.
        assertEquals(infos + 1, count("GetVPNInfo"));
        assertTrue(gateway.orders().get(1).confirmed);
        assertTrue(account.expiration.after(expiration));
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(dxpay::isFinishing);
        // Results are handed back one screen at a time, and MultiPayActivity finishes once it gets
        // the payment result.
        returnResult(multi, dxpay);
        assertTrue(multi.isFinishing());
        returnResult(main, multi);
        ListView mainList = main.findViewById(R.id.mainListView);
        View row = mainList.getAdapter().getView(1, null, mainList);
        // The main row shows the expiration in this local pattern, so the new date is formatted
        // the same way to compare.
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        assertEquals(local.format(account.expiration), ((TextView) row.findViewById(R.id.value)).getText().toString());
    }
}
