/*
 * Supplies the social tests' WeChat answer activities and a common setUp that clears the static
 * social state before configuring the app. WXEntryActivity keeps the last share result where a
 * test can read it, while KeyedEntryActivity turns a successful WeChat sign-in answer into a
 * code-for-token exchange.
 */
package com.tencent.tac.social;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.tac.StandInTestSupport;
import com.tencent.tac.TACApplication;
import com.tencent.tac.TACTestSupport;
import com.tencent.tac.analytics.TACAnalyticsService;
import com.tencent.tac.social.auth.WeChatAuthProvider;
import com.tencent.tac.social.share.ShareResult;

import org.robolectric.RuntimeEnvironment;

/**
 * The social tests' app: its WeChat answer activities and its start.
 */
public final class SocialTestSupport {

    /**
     * Passed along with the code to the token exchange; SignInTest checks outgoing WeChat requests
     * against an equal value in its own constant.
     */
    static final String WECHAT_APP_ID = "wx0000000000000001";

    private SocialTestSupport() {
    }

    /** The app's WeChat answer activity. */
    public static class WXEntryActivity extends WeChatBaseHandlerActivity {
        /**
         * Static and volatile so a test can read the result after the answer activity has written
         * it, without holding that activity.
         */
        public static volatile ShareResult lastShare;

        @Override
        protected void onWeChatShareResult(ShareResult result) {
            lastShare = result;
        }
    }

    /** An app that keeps its WeChat app key and exchanges the code for tokens. */
    public static class KeyedEntryActivity extends WeChatBaseHandlerActivity {
        @Override
        public void onResp(BaseResp resp) {
            // Only a successful auth answer is exchanged here; failures and all other answers take
            // the base class path.
            if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
                WeChatAuthProvider.setAuthorizationCode(((SendAuth.Resp) resp).code, WECHAT_APP_ID, "app-secret", resp.errCode);
                finish();
            } else {
                super.onResp(resp);
            }
        }
    }

    /** A configured app talking to the stand-in server. */
    public static void setUp() throws Exception {
        StandInTestSupport.useServer();
        TACTestSupport.reset(TACAnalyticsService.class);
        // Cleared before configure so that no instance or listener from an earlier test survives
        // into this one.
        TACTestSupport.setStatic(SocialQQ.class, "instance", null);
        TACTestSupport.setStatic(SocialWeChat.class, "instance", null);
        TACTestSupport.setStatic(WeChatAuthProvider.class, "signInListener", null);
        TACTestSupport.setStatic(WeChatAuthProvider.class, "authCodeListener", null);
        TACApplication.configure(RuntimeEnvironment.getApplication());
    }
}
