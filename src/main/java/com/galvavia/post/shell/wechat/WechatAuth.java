/*
 * Runs one WeChat sign-in at a time and hands its authorization code back through a future. start
 * checks the inputs, registers a fresh IWXAPI and sends the auth request. handle receives the
 * returning intent, checks the state and completes or fails the future. await waits for the result
 * and then clears the static api, future and expected state. All three fields are changed only
 * under the class lock.
 */
package com.galvavia.post.shell.wechat;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class WechatAuth {
    private static IWXAPI api;
    private static CompletableFuture<String> pending;
    private static String expectedState;
    private WechatAuth() {}

    public static synchronized CompletableFuture<String> start(Activity activity, String appId, String state) throws IOException {
        // Only an unfinished future blocks a new login; a done one that await has not yet cleared
        // may be replaced.
        if (pending != null && !pending.isDone()) throw new IOException("正在等待微信授权，请先完成或取消");
        // The app id must be wx plus 16 letters or digits, and the state exactly 32 lowercase hex
        // characters, so a 31-character or uppercase state fails before WeChat is contacted.
        if (!appId.matches("wx[A-Za-z0-9]{16}") || !state.matches("[a-f0-9]{32}")) {
            throw new IOException("微信登录配置无效，请联系管理员");
        }
        IWXAPI current = WXAPIFactory.createWXAPI(activity.getApplicationContext(), appId, true);
        // The install check runs on the new instance before the old api is detached, so this
        // failure leaves an earlier session intact.
        if (!current.isWXAppInstalled()) {
            current.detach();
            throw new IOException("尚未安装微信，请先安装微信后再登录");
        }
        if (api != null) api.detach();
        api = current;
        api.registerApp(appId);
        expectedState = state;
        pending = new CompletableFuture<>();
        SendAuth.Req request = new SendAuth.Req();
        request.scope = "snsapi_userinfo";
        request.state = state;
        if (!api.sendReq(request)) {
            pending = null;
            throw new IOException("无法打开微信，请检查微信安装和应用配置");
        }
        return pending;
    }

    public static String await(CompletableFuture<String> future) throws Exception {
        try {
            return future.get(120, TimeUnit.SECONDS);
        } catch (TimeoutException timeout) {
            throw new IOException("微信授权已超时，请重新发起登录");
        } catch (ExecutionException failed) {
            throw new IOException(failed.getCause().getMessage());
        } finally {
            // Clears the state only if the future still belongs to the current session, so a late
            // await on an older future cannot tear down a newer login.
            synchronized (WechatAuth.class) { if (pending == future) { pending = null; expectedState = null; if (api != null) { api.detach(); api = null; } } }
        }
    }

    public static synchronized void handle(Intent intent) {
        if (api == null || pending == null) return;
        api.handleIntent(intent, new IWXAPIEventHandler() {
            @Override public void onReq(BaseReq request) {}
            @Override public void onResp(BaseResp response) {
                synchronized (WechatAuth.class) {
                    if (pending == null || !(response instanceof SendAuth.Resp)) return;
                    SendAuth.Resp authorized = (SendAuth.Resp) response;
                    // The state is checked before the error code, so a response with the wrong
                    // state fails as a verification error even when it reports a cancel; ERR_OK
                    // with an empty code still fails.
                    if (expectedState == null || !expectedState.equals(authorized.state)) {
                        pending.completeExceptionally(new IOException("微信授权校验未通过，请重新登录"));
                    } else if (authorized.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                        pending.completeExceptionally(new IOException("已取消微信授权"));
                    } else if (authorized.errCode != BaseResp.ErrCode.ERR_OK || authorized.code == null || authorized.code.isEmpty()) {
                        pending.completeExceptionally(new IOException("微信授权未完成，请检查应用配置后重试"));
                    } else {
                        pending.complete(authorized.code);
                    }
                }
            }
        });
    }
}
