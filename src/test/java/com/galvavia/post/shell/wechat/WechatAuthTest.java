/*
 * Drives the wechatAuthorize call through a PagePlayer on a WorkbenchServer and checks each answer
 * in turn. An empty app id is refused as a configuration error. With no com.tencent.mm package, or
 * one signed with other bytes, the answer is that WeChat is not installed, and no activity is
 * started. Last, a SendAuth reply bundle is handed to WechatEntryActivity, which must finish
 * during create.
 */
package com.galvavia.post.shell.wechat;

import android.content.Intent;
import android.content.pm.*;
import android.os.Bundle;

import com.galvavia.stubs.*;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import static org.junit.Assert.*;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

/** The SDK's class files carry no stack-map frames (made for dex): the JVM takes them once Robolectric instruments them. */
@RunWith(RobolectricTestRunner.class)
public class WechatAuthTest {
    /**
     * STATE is sent with every request and is also put into the reply, so the reply carries the
     * state the requests used.
     */
    static final String APP = "wx0123456789abcdef", STATE = "0123456789abcdef0123456789abcdef";

    @Test
    public void authorizeStopsAtTheSdksCheckOfTheWechatApp() throws Exception {
        try (WorkbenchServer server = new WorkbenchServer().start()) {
            PagePlayer page = new PagePlayer(server.url());
            assertEquals("{\"error\":\"微信登录配置无效，请联系管理员\"}", page.request("1", "wechatAuthorize", "", STATE));
            String absent = "{\"error\":\"尚未安装微信，请先安装微信后再登录\"}";
            // The shadow package manager starts with no com.tencent.mm package, so the SDK's check
            // finds WeChat absent.
            assertEquals(absent, page.request("2", "wechatAuthorize", APP, STATE));
            PackageInfo other = new PackageInfo(); // a com.tencent.mm not signed by WeChat
            other.packageName = "com.tencent.mm";
            other.signatures = new Signature[]{new Signature(new byte[]{1, 2, 3, 4})};
            shadowOf(getApplication().getPackageManager()).installPackage(other);
            // A package with the right name but a foreign signature gets the same answer as no
            // package at all.
            assertEquals(absent, page.request("3", "wechatAuthorize", APP, STATE));
            // Neither refused request launched anything.
            assertNull(shadowOf(getApplication()).getNextStartedActivity());
            SendAuth.Resp reply = new SendAuth.Resp();
            reply.code = "code-1";
            reply.state = STATE;
            Bundle extras = new Bundle();
            // The reply goes in as intent extras, in the form the SDK itself writes.
            reply.toBundle(extras);
            Intent intent = new Intent(getApplication(), WechatEntryActivity.class).putExtras(extras);
            assertTrue(Robolectric.buildActivity(WechatEntryActivity.class, intent).create().get().isFinishing());
        }
    }
}
