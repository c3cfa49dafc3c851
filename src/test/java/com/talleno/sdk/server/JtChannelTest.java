package com.talleno.sdk.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.jianta.sdk.JtSdk;
import com.jianta.sdk.common.bean.GameRoleInfo;
import com.rallalor.changecloth.AppTestBase;
import com.talleno.channel.JtChannel;
import com.talleno.sdk.XgSdk;
import com.talleno.sdk.common.bean.RoleData;
import com.talleno.sdk.common.bean.XgLoginInfo;
import com.talleno.sdk.common.bean.XgPayInfo;
import com.talleno.sdk.interfaces.XgCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The second channel, handed to ChannelManager as ChannelFactory would hand it. */
public class JtChannelTest extends AppTestBase {

    /** Waits on the main looper for the callback's answer: "ok:" + data or "fail:" + msg. */
    private static class Answer<T> implements XgCallback<T> {
        private String answer;
        private T data;

        @Override
        public void onSuccess(T data) {
            this.data = data;
            answer = "ok:" + data;
        }

        @Override
        public void onFailure(String msg) {
            answer = "fail:" + msg;
        }

        String await() throws InterruptedException {
            AppTestBase.await(5000, () -> answer != null);
            return answer;
        }
    }

    @Test
    public void jtChannelInitsSignsInUploadsRolePaysUnpaidAndReportsRealName() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JtChannel channel = new JtChannel();
        ChannelManager.sChannelSdk = channel;

        Answer<Object> init = new Answer<>();
        XgSdk.getInstance().init(activity, "1014", "key", init);
        assertEquals("ok:", init.await());

        Answer<XgLoginInfo> login = new Answer<>();
        XgSdk.getInstance().login(activity, login);
        assertTrue(login.await().startsWith("ok:"));
        assertTrue(login.data.getToken().startsWith("gw-"));

        RoleData role = new RoleData();
        role.setType(1);
        role.setUserId("jt-user");
        role.setRoleId("r1");
        role.setRoleName("小花");
        role.setRoleLevel(3);
        role.setServerId("s1");
        role.setServerName("一区");
        XgSdk.getInstance().uploadData(activity, role, new Answer<>());
        GameRoleInfo submitted = JtSdk.getInstance().getSubmittedRoles().get(JtSdk.getInstance().getSubmittedRoles().size() - 1);
        assertEquals("r1|小花|3|s1|一区", submitted.getRoleId() + "|" + submitted.getRoleName() + "|"
                + submitted.getRoleLevel() + "|" + submitted.getServerId() + "|" + submitted.getServerName());

        XgPayInfo payInfo = new XgPayInfo();
        payInfo.setUserId("jt-user");
        payInfo.setOrderId("G1");
        payInfo.setPayment(600);
        Answer<Object> pay = new Answer<>();
        XgSdk.getInstance().pay(activity, payInfo, pay);
        assertEquals("fail:用户取消支付", pay.await());

        JtSdk.getInstance().setIdentity(null, null, null);
        channel.bindIdCard(activity, new Answer<>());
        assertFalse(new JSONObject(XgSdk.getInstance().getRealNameInfo()).getBoolean("isRealName"));

        JtSdk.getInstance().setIdentity("2000-01-01", "card-1", "26");
        Answer<Object> bound = new Answer<>();
        channel.bindIdCard(activity, bound);
        assertTrue(bound.await().startsWith("ok:"));
        JSONObject realName = new JSONObject(XgSdk.getInstance().getRealNameInfo());
        assertTrue(realName.getBoolean("isRealName"));
        assertEquals("card-1", realName.getString("idCardKey"));
        assertEquals("26", realName.getString("age"));
        assertEquals("2000-01-01", realName.getString("birthDate"));
    }
}
