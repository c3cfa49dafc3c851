/*
 * Drives the game's SDK calls from the page and checks both the callbacks sent back to the game
 * and the requests the gateway server receives. initialised and loggedIn set up the order the
 * calls need, sdkInit first, then login against the server's verify URL, and most tests build on
 * them. YSDKApi is told ahead of time what the next login and recharge return, and the server can
 * be told to refuse logins; resetStandIns puts all of this back after each test. Results are read
 * through awaited game calls, recorded scripts, toasts, preferences and the server's list of
 * gateway requests.
 */
package com.rallalor.changecloth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.google.gson.JsonObject;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.module.pay.PayRet;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.security.Permission;

import standin.StandInServer;

/** The game's SDK calls: sdkInit, login, logout, pay, uploadRoleData and exit, on the YSDK channel. */
public class SdkJobsTest extends AppTestBase {

    @After
    public void resetStandIns() {
        // Restores the login result the other tests expect, clears any queued recharge result and
        // turns login refusal off, so one test's setup cannot leak into the next.
        YSDKApi.setNextLogin(0, 1);
        YSDKApi.setNextPayRet(null);
        server.refuseLogins = false;
        server.useAsProxy();
    }

    private MainActivity initialised() throws Exception {
        MainActivity activity = openGameScreen();
        pageCalls(activity, "sdkInit", "");
        // Waits until init has succeeded, since login and pay below are sent only after that.
        awaitGameCall("onSdkInitSuccess", 5000);
        return activity;
    }

    private String loggedIn(MainActivity activity) throws Exception {
        pageCalls(activity, "setLoginUrl", server.url("/verify"));
        pageCalls(activity, "login", "");
        // The argument of onLoginSuccess is the signed-in user id, which the callers then use in
        // orders and role data.
        return awaitGameCall("onLoginSuccess", 5000);
    }

    private JsonObject lastGatewayRequest(String method) {
        JsonObject found = null;
        // The whole list is scanned and the last request with that method is kept; the result is
        // null when there is none.
        for (JsonObject request : server.gatewayRequests) {
            if (request.get("method").getAsString().equals(method)) {
                found = request;
            }
        }
        return found;
    }

    @Test
    public void sdkInitPostsInitToGatewayThenReportsSuccessAndAds() throws Exception {
        initialised();
        assertEquals("true", awaitGameCall("setHasAd", 1000));
        JsonObject init = lastGatewayRequest("init");
        // The init request's baseInfo must carry appId 1014 and channelNo "yyb".
        assertEquals(1014, init.getAsJsonObject("params").getAsJsonObject("baseInfo").get("appId").getAsLong());
        assertEquals("yyb", init.getAsJsonObject("params").getAsJsonObject("baseInfo").get("channelNo").getAsString());
    }

    @Test
    public void sdkInitWithoutGatewayReportsFailure() throws Exception {
        MainActivity activity = openGameScreen();
        // The server is stopped before sdkInit so the init request cannot reach it.
        stopServer();
        try {
            pageCalls(activity, "sdkInit", "");
            assertEquals("网络错误～", awaitGameCall("onSdkInitFailure", 5000));
            assertFalse(gameCallNames().contains("onSdkInitSuccess"));
        } finally {
            // The server is restarted in finally so the tests that follow have it even if an
            // assertion here fails.
            startServer();
        }
    }

    @Test
    public void loginSignsInChecksGatewayTokenAndReportsUser() throws Exception {
        MainActivity activity = initialised();
        String userId = loggedIn(activity);

        assertEquals(YSDKApi.getCurrentUser().open_id, userId);
        assertEquals(userId, DeviceInfoUtils.account);
        assertTrue(gameCallNames().indexOf("showLoading") < gameCallNames().indexOf("hideLoading"));
        assertTrue(gameCallNames().indexOf("hideLoading") < gameCallNames().indexOf("onLoginSuccess"));
        // Login stores a backInfo JSON in preferences, holding the YSDK access token as openkey
        // and type "1".
        JSONObject backInfo = new JSONObject(activity.getSharedPreferences("backInfo", 0).getString("backInfo", ""));
        assertEquals(YSDKApi.getCurrentUser().getAccessToken(), backInfo.getString("openkey"));
        assertEquals("1", backInfo.getString("type"));
    }

    @Test
    public void buglyTakesThePagesReportsAndTheSignedInUser() throws Exception {
        MainActivity activity = initialised();
        // The log is cleared so only the CrashReport messages from the calls below are checked.
        ShadowLog.clear();
        assertTrue(pageCalls(activity, "buglyPostException", "boom"));
        assertTrue(pageCalls(activity, "@onJSError", "TypeError: x is undefined"));
        String userId = loggedIn(activity);
        // After login, the crash reporter's user id is the signed-in user.
        assertEquals(userId, CrashReport.getUserId());
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("CrashReport")) {
            assertFalse(item.msg, item.msg.contains("not been initialed"));
        }
    }

    @Test
    public void loginFailuresReachTheGame() throws Exception {
        MainActivity activity = initialised();
        // A first argument of 1001 makes the next login fail, and the failure message passed to
        // the game includes that code.
        YSDKApi.setNextLogin(1001, 1);
        pageCalls(activity, "login", "");
        assertTrue(awaitGameCall("onLoginFailure", 5000).contains("1001"));
        YSDKApi.setNextLogin(0, 1);
        // The recorded scripts are cleared so the next wait for onLoginFailure matches only the
        // new failure, not this one.
        RecordingWebView.SCRIPTS.clear();

        // a login check that never issued the token refuses it
        StandInServer other = new StandInServer(0, null, null);
        other.start();
        try {
            pageCalls(activity, "setLoginUrl", other.url("/verify"));
            pageCalls(activity, "login", "");
            // The token was issued by the other server, so this check refuses it.
            assertEquals("token无效", awaitGameCall("onLoginFailure", 5000));
        } finally {
            other.stop();
        }
        RecordingWebView.SCRIPTS.clear();

        // a login check whose answer is no JSON
        pageCalls(activity, "setLoginUrl", server.url("/none"));
        pageCalls(activity, "login", "");
        // A verify answer that is not JSON still ends in onLoginFailure, but with an empty
        // message.
        assertEquals("", awaitGameCall("onLoginFailure", 5000));
        assertFalse(gameCallNames().contains("onLoginSuccess"));
    }

    @Test
    public void gatewayRefusingSignInTellsTheGameAndAPaymentStillReportsBack() throws Exception {
        MainActivity activity = initialised();
        String userId = loggedIn(activity);
        server.refuseLogins = true;
        pageCalls(activity, "login", "");
        assertEquals("4001", awaitGameCall("onLoginFailure", 5000));
        // A refused login leaves backInfo saved as an empty string, which differs from the null
        // default used here when the key is absent.
        assertEquals("", activity.getSharedPreferences("backInfo", 0).getString("backInfo", null));

        // the sign-in state was cleared: the report after a paid recharge goes without it
        paysPaid(activity, userId);
        String refused = "扣款失败:backInfo.orderid 和 openkey 不能为空";
        // The refusal arrives as a toast some time after the pay call, so the test polls for it.
        assertTrue(await(5000, () -> refused.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void logoutSignsOutAndGameRestarts() throws Exception {
        MainActivity activity = initialised();
        loggedIn(activity);
        pageCalls(activity, "logout", "");
        assertNull(YSDKApi.getCurrentUser());
        // Logging out clears the current YSDK user and makes the game restart within 1 s.
        awaitGameCall("onRestart", 1000);
    }

    /**
     * Builds a complete pay order; the payment of 600 is checked later as the string "600" in the
     * checkOrder request.
     */
    private static JSONObject order(String userId) throws Exception {
        JSONObject order = new JSONObject();
        order.put("orderId", "G1001");
        order.put("userId", userId);
        order.put("productId", "diamond_60");
        order.put("productNumber", 1);
        order.put("productName", "60钻石");
        order.put("productDesc", "60钻石");
        order.put("payment", 600);
        order.put("roleId", "r1");
        order.put("roleName", "小花");
        order.put("roleLevel", 3);
        order.put("serverId", "s1");
        order.put("serverName", "一区");
        order.put("extend", "x");
        order.put("notifyUrl", "http://game.changecloth.example/notify");
        return order;
    }

    /** The game pays an order that YSDK's recharge answers as paid. */
    private static void paysPaid(MainActivity activity, String userId) throws Exception {
        // A result with ret 0 and payState 0 is the one these tests treat as paid; it is used by
        // the next recharge only.
        PayRet paid = new PayRet();
        paid.ret = 0;
        paid.payState = 0;
        YSDKApi.setNextPayRet(paid);
        pageCalls(activity, "pay", order(userId).toString());
        awaitGameCall("onPaySuccess", 5000);
    }

    @Test
    public void payUnpaidFailsAndPaidSucceedsWithYsdkBack() throws Exception {
        MainActivity activity = initialised();
        String userId = loggedIn(activity);

        // No recharge result is queued here, so the recharge ends as cancelled, and a checkOrder
        // request was sent but no ysdkBack report.
        pageCalls(activity, "pay", order(userId).toString());
        assertEquals("支付失败，用户取消支付!", awaitGameCall("onPayFailure", 5000));
        assertNull(lastGatewayRequest("ysdkBack"));
        assertEquals("600", lastGatewayRequest("checkOrder").getAsJsonObject("params")
                .getAsJsonObject("orderInfo").get("payment").getAsString());

        paysPaid(activity, userId);
        // The ysdkBack report is sent after onPaySuccess, so the test waits for it to arrive.
        assertTrue(await(5000, () -> lastGatewayRequest("ysdkBack") != null));
        JsonObject backInfo = lastGatewayRequest("ysdkBack").getAsJsonObject("params").getAsJsonObject("backInfo");
        assertEquals(YSDKApi.getCurrentUser().getAccessToken(), backInfo.get("openkey").getAsString());
        // The report carries the current access token as openkey and an orderid beginning with
        // "XG".
        assertTrue(backInfo.get("orderid").getAsString().startsWith("XG"));
    }

    @Test
    public void payWithBadParametersFails() throws Exception {
        MainActivity activity = initialised();
        JSONObject missing = order("u1");
        missing.remove("notifyUrl");
        pageCalls(activity, "pay", missing.toString());
        // A missing field fails with org.json's "No value for" message, passed to the game
        // unchanged.
        assertEquals("No value for notifyUrl", awaitGameCall("onPayFailure", 1000));

        int requests = server.gatewayRequests.size();
        // An empty userId is rejected with a toast before any gateway request, so the request
        // count stays the same.
        pageCalls(activity, "pay", order("").toString());
        assertEquals("uid不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.gatewayRequests.size());
    }

    private static JSONObject role(String userId) throws Exception {
        JSONObject role = new JSONObject();
        role.put("type", 1);
        role.put("roleId", "r1");
        role.put("roleName", "小花");
        role.put("roleLevel", 3);
        role.put("serverId", "s1");
        role.put("serverName", "一区");
        role.put("userId", userId);
        return role;
    }

    @Test
    public void uploadRoleDataReachesGateway() throws Exception {
        MainActivity activity = initialised();
        String userId = loggedIn(activity);
        JSONObject missing = role(userId);
        missing.remove("roleName");
        pageCalls(activity, "uploadRoleData", missing.toString());
        // As with pay, a missing role field is reported with org.json's message.
        assertEquals("No value for roleName", awaitGameCall("onUploadRoleDataFailure", 1000));
        RecordingWebView.SCRIPTS.clear();

        // An empty roleId fails with a message naming userId and roleId; the wait is longer than
        // for the local field check above.
        pageCalls(activity, "uploadRoleData", role(userId).put("roleId", "").toString());
        assertEquals("userGameRole.userId 和 roleId 不能为空", awaitGameCall("onUploadRoleDataFailure", 5000));

        pageCalls(activity, "uploadRoleData", role(userId).toString());
        awaitGameCall("onUploadRoleDataSuccess", 5000);
        // The request joins serverId and serverName with a "|" into areaClothingInfo, here "s1"
        // and "一区".
        assertEquals("s1|一区", lastGatewayRequest("clientUpdateRole").getAsJsonObject("params")
                .getAsJsonObject("userGameRole").get("areaClothingInfo").getAsString());
    }

    @Test
    public void exitDialogCancelsOrExits() throws Exception {
        MainActivity activity = initialised();
        loggedIn(activity);
        pageCalls(activity, "exit", "");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The neutral button closes the exit dialog, keeping both the activity and the YSDK game
        // timer running.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        assertFalse(activity.isFinishing());
        assertTrue(YSDKApi.isGameTimeRunning());

        pageCalls(activity, "exit", "");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        SecurityManager previous = System.getSecurityManager();
        // With this manager, System.exit raises a SecurityException that carries the status
        // instead of ending the JVM, and every other permission check passes, including restoring
        // the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        String exited = null;
        try {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        } catch (SecurityException e) {
            exited = e.getMessage();
        } finally {
            // The previous manager is restored in finally so exits behave normally again for the
            // rest of the run.
            System.setSecurityManager(previous);
        }
        // Exit status 0 is required, and confirming also stops the game timer and finishes the
        // activity.
        assertEquals("exit 0", exited);
        assertFalse(YSDKApi.isGameTimeRunning());
        assertTrue(activity.isFinishing());
    }
}
