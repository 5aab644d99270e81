/*
 * Robolectric tests for signing in through QQ and WeChat. Each test points HTTP at a test server,
 * resets the library and clears the providers' static fields, then plays both sides. The test
 * reads what the provider sent to the QQ or WeChat app, asks the server for the login or code that
 * app would receive, and feeds the answer back through handleActivityResult or the WeChat answer
 * activity. Outcomes are collected in Result listeners.
 */
package com.tencent.tac.authorization;

import static com.tencent.tac.StandInTestSupport.answer;
import static com.tencent.tac.StandInTestSupport.authAnswer;
import static com.tencent.tac.StandInTestSupport.issue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.qcloud.core.auth.OAuth2Credentials;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.tac.StandInTestSupport;
import com.tencent.tac.StandInTestSupport.Result;
import com.tencent.tac.TACApplication;
import com.tencent.tac.TACTestSupport;
import com.tencent.tac.analytics.TACAnalyticsService;
import com.tencent.tac.authorization.oauth2.QQAuthProvider;
import com.tencent.tac.authorization.oauth2.WeChatAuthProvider;
import com.tencent.tac.authorization.oauth2.WeChatBaseSignInActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TACAuthorizationServiceTest {

    private static final String WECHAT_APP_ID = "wx0000000000000002";

    /** The app's WeChat answer activity. */
    public static class SignInActivity extends WeChatBaseSignInActivity {
    }

    private Application app;
    private TACAuthorizationService service;

    @Before
    public void setUp() throws Exception {
        StandInTestSupport.useServer();
        TACTestSupport.reset(TACAnalyticsService.class, TACAuthorizationService.class);
        // Without this, these static fields would carry one test's API object and listeners into
        // the next test.
        TACTestSupport.setStatic(QQAuthProvider.class, "mTencent", null);
        for (String name : new String[]{"api", "resultListener", "acListener"}) {
            TACTestSupport.setStatic(WeChatAuthProvider.class, name, null);
        }
        app = RuntimeEnvironment.getApplication();
        TACApplication.configure(app);
        service = TACAuthorizationService.getInstance();
    }

    /**
     * Checks the intent the provider last started on the app: it must carry the configured WeChat
     * app id and request the snsapi_userinfo scope. It then returns a fresh code issued for the
     * user by the server.
     */
    private String sentTransactionAndCode(String user) throws Exception {
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(WECHAT_APP_ID, sent.getStringExtra("_wxapi_appid"));
        SendAuth.Req req = new SendAuth.Req();
        req.fromBundle(sent.getExtras());
        assertEquals("snsapi_userinfo", req.scope);
        return issue("/app/wechat/code", WECHAT_APP_ID, user).getString("code");
    }

    @Test
    public void qqAndWeChatSignInGiveCredentialsThatFetchTheProfileAndRefresh() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QQAuthProvider qq = service.getQQAuthProvider(app);
        Result<OAuth2Credentials> qqSignIn = new Result<>();
        // QQ sign-in starts an activity for result on the given activity, carrying the QQ app id.
        qq.signIn(activity, qqSignIn);
        assertEquals("1106000002", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("appid"));
        JSONObject login = issue("/app/qq/login", "1106000002", "carol");
        // This request code, with RESULT_OK and the login JSON in the response extra, completes
        // the sign-in. qqSignIn.value is read without waiting, so the credentials are delivered
        // before handleActivityResult returns.
        qq.handleActivityResult(11101, Activity.RESULT_OK, new Intent().putExtra("response", login.toString()));
        Result<TACOpenUserInfo> qqProfile = new Result<>();
        qq.getUserInfo(qqSignIn.value, qqProfile);
        assertEquals("carol", qqProfile.await().value.getNickName());
        assertEquals(login.getString("openid"), qqProfile.value.getOpenId());

        WeChatAuthProvider weChat = service.getWeChatAuthProvider(app);
        Result<OAuth2Credentials> signIn = new Result<>();
        weChat.signIn(signIn);
        // A null transaction with ERR_OK and a valid code lets the provider exchange that code;
        // the credentials arrive asynchronously, hence await.
        answer(SignInActivity.class, authAnswer(null, BaseResp.ErrCode.ERR_OK, sentTransactionAndCode("dave")));
        OAuth2Credentials credentials = signIn.await().value;
        assertFalse(credentials.isExpired());

        Result<String> code = new Result<>();
        weChat.requestAuthorizationCode(code);
        String issued = sentTransactionAndCode("dave");
        // requestAuthorizationCode hands back the code itself, and code.value is read without
        // await, so delivery happens inside answer.
        answer(SignInActivity.class, authAnswer(null, BaseResp.ErrCode.ERR_OK, issued));
        assertEquals(issued, code.value);

        Result<OAuth2Credentials> refreshed = new Result<>();
        weChat.refreshCredentialInBackground(credentials, refreshed);
        Result<TACOpenUserInfo> profile = new Result<>();
        // The refreshed credentials still fetch the same user's profile and open id.
        weChat.getUserInfo(refreshed.await().value, profile);
        assertEquals("dave", profile.await().value.getNickName());
        assertEquals(credentials.getOpenId(), profile.value.getOpenId());
    }

    @Test
    public void aRefusedSignInSaysWhy() throws Exception {
        WeChatAuthProvider weChat = service.getWeChatAuthProvider(app);
        Result<OAuth2Credentials> banned = new Result<>();
        weChat.signIn(banned);
        answer(SignInActivity.class, authAnswer(null, BaseResp.ErrCode.ERR_BAN, null));
        // A WeChat error code is reported at once as a client exception whose message holds the
        // code and a description.
        assertEquals("login fails, error code is -6, message is app signature is not matched", banned.clientException.getMessage());

        Result<OAuth2Credentials> badCode = new Result<>();
        weChat.signIn(badCode);
        answer(SignInActivity.class, authAnswer(null, BaseResp.ErrCode.ERR_OK, "not-issued"));
        // A code the server never issued yields a service exception with the server's error code,
        // and no credentials.
        assertEquals("40029", badCode.await().serviceException.getErrorCode());
        assertNull(badCode.value);
        // A service exception with this message is not one that requires signing in again.
        assertFalse(WeChatAuthProvider.isUserNeedSignIn(new QCloudServiceException("wechat json error")));

        QQAuthProvider qq = service.getQQAuthProvider(app);
        Result<OAuth2Credentials> cancelled = new Result<>();
        qq.signIn(Robolectric.buildActivity(Activity.class).setup().get(), cancelled);
        // A cancelled QQ result with no data fails at once with a client exception.
        qq.handleActivityResult(11101, Activity.RESULT_CANCELED, null);
        assertEquals("user canceled", cancelled.clientException.getMessage());
    }
}
