/*
 * Drives the QQ and WeChat sign-in providers end to end. Each case starts a sign-in, reads the
 * request the provider launched from the Robolectric shadows, obtains a code or login answer from
 * the server through issue, and feeds it back either as an activity result or through an entry
 * activity with answer. Results land in Result holders: asynchronous steps such as token exchange,
 * refresh and profile fetch are read after await, while synchronous failures are read directly.
 * Error cases check the messages, the error codes and how WeChatAuthProvider.isUserNeedSignIn
 * classifies them.
 */
package com.tencent.tac.social.auth;

import static com.tencent.tac.StandInTestSupport.answer;
import static com.tencent.tac.StandInTestSupport.authAnswer;
import static com.tencent.tac.StandInTestSupport.issue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.qcloud.core.auth.OAuth2Credentials;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.tac.StandInTestSupport.Result;
import com.tencent.tac.social.SocialTestSupport;
import com.tencent.tac.social.SocialTestSupport.KeyedEntryActivity;
import com.tencent.tac.social.SocialTestSupport.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    private static final String QQ_APP_ID = "1106000001";
    /**
     * Must match the app id in SocialTestSupport, whose entry activity hands it to the token
     * exchange.
     */
    private static final String WECHAT_APP_ID = "wx0000000000000001";

    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        SocialTestSupport.setUp();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** The request that the last WeChat call sent to WeChat. */
    private SendAuth.Req sentToWeChat() {
        // Takes the next intent started on the application, so each call consumes one WeChat
        // request; if none is pending the intent is null and the check fails.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.tencent.mm", intent.getPackage());
        assertEquals(WECHAT_APP_ID, intent.getStringExtra("_wxapi_appid"));
        SendAuth.Req req = new SendAuth.Req();
        // Rebuilding the request from the intent's extras gives the transaction that each answer
        // below is built with.
        req.fromBundle(intent.getExtras());
        return req;
    }

    private String weChatCode(String user) throws Exception {
        // A fresh code is issued for each sign-in below rather than reused.
        return issue("/app/wechat/code", WECHAT_APP_ID, user).getString("code");
    }

    @Test
    public void qqSignInGivesCredentialsAndTheProfile() throws Exception {
        QQAuthProvider qq = new QQAuthProvider(app);
        Result<OAuth2Credentials> signIn = new Result<>();
        qq.signIn(activity, signIn);

        // QQ sign-in starts for a result under request code 11101, the code that the answers below
        // are delivered under.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(11101, started.requestCode);
        assertEquals("com.tencent.mobileqq", started.intent.getPackage());
        assertEquals(QQ_APP_ID, started.intent.getStringExtra("appid"));
        assertEquals("get_simple_userinfo", started.intent.getStringExtra("scope"));
        JSONObject login = issue("/app/qq/login", QQ_APP_ID, "alice");
        // The login JSON goes back as the response extra, and the credentials are built from its
        // openid and access_token fields.
        qq.handleActivityResult(11101, Activity.RESULT_OK, new Intent().putExtra("response", login.toString()));

        OAuth2Credentials credentials = signIn.value;
        assertEquals(login.getString("openid"), credentials.getOpenId());
        assertEquals(login.getString("access_token"), credentials.getAccessToken());
        assertFalse(credentials.isExpired());
        Result<TACOpenUserInfo> profile = new Result<>();
        qq.getUserInfo(credentials, profile);
        // Fetching the profile is asynchronous, unlike the sign-in result, which is set as soon as
        // handleActivityResult returns.
        TACOpenUserInfo user = profile.await().value;
        assertEquals("alice", user.getNickName());
        assertEquals(credentials.getOpenId(), user.getOpenId());
        assertTrue(user.getAvatar().endsWith("/100"));
    }

    @Test
    public void qqSignInThatFailsIsCancelledOrComesLateReportsAccordingly() throws Exception {
        QQAuthProvider qq = new QQAuthProvider(app);
        Result<OAuth2Credentials> ignored = new Result<>();
        // A result that arrives while no sign-in is pending.
        qq.handleActivityResult(11101, Activity.RESULT_OK, new Intent().putExtra("response", "{}"));

        Result<OAuth2Credentials> cancelled = new Result<>();
        qq.signIn(activity, cancelled);
        // A result under another request code comes first; the cancelled result under 11101 is
        // what settles this sign-in, reported as a client error.
        qq.handleActivityResult(10103, Activity.RESULT_OK, new Intent().putExtra("response", "{}"));
        qq.handleActivityResult(11101, Activity.RESULT_CANCELED, null);
        assertEquals("user canceled", cancelled.clientException.getMessage());

        Result<OAuth2Credentials> refused = new Result<>();
        qq.signIn(activity, refused);
        // An error_code extra becomes a service exception whose code is the number written as
        // text.
        qq.handleActivityResult(11101, Activity.RESULT_OK, new Intent().putExtra("error_code", -6));
        assertEquals("-6", refused.serviceException.getErrorCode());

        Result<TACOpenUserInfo> expired = new Result<>();
        // Credentials built with no lifetime count as expired, so the call fails at once without
        // await.
        qq.getUserInfo(new OAuth2Credentials.Builder().openId("o").accessToken("t").build(), expired);
        assertEquals("credential is expired", expired.clientException.getMessage());
        Result<TACOpenUserInfo> unknownToken = new Result<>();
        // With sixty seconds left the credentials pass the expiry check, so the unknown token is
        // refused only by the server, asynchronously.
        qq.getUserInfo(new OAuth2Credentials.Builder().openId("o").accessToken("t").expiresInSeconds(60)
                .tokenStartTime(System.currentTimeMillis()).build(), unknownToken);
        assertTrue(unknownToken.await().failed);
        assertNull(ignored.value);
    }

    @Test
    public void weChatSignInGivesACodeOrTokensAndTheyRefreshAndFetchTheProfile() throws Exception {
        WeChatAuthProvider weChat = new WeChatAuthProvider(app);

        Result<OAuth2Credentials> codeOnly = new Result<>();
        // A sign-in answered through WXEntryActivity, which keeps the default handling, yields
        // credentials that hold only the authorization code.
        weChat.signIn(codeOnly);
        SendAuth.Req req = sentToWeChat();
        assertEquals("snsapi_userinfo", req.scope);
        String code = weChatCode("bob");
        answer(WXEntryActivity.class, authAnswer(req.transaction, BaseResp.ErrCode.ERR_OK, code));
        assertEquals(code, codeOnly.value.getAuthorizationCode());

        Result<String> authCode = new Result<>();
        // requestAuthorizationCode delivers the bare code string.
        weChat.requestAuthorizationCode(authCode);
        String second = weChatCode("bob");
        answer(WXEntryActivity.class, authAnswer(sentToWeChat().transaction, BaseResp.ErrCode.ERR_OK, second));
        assertEquals(second, authCode.value);

        Result<OAuth2Credentials> tokens = new Result<>();
        weChat.signIn(tokens);
        // Answering through KeyedEntryActivity instead makes the provider exchange the code for
        // tokens, which completes asynchronously.
        answer(KeyedEntryActivity.class, authAnswer(sentToWeChat().transaction, BaseResp.ErrCode.ERR_OK, weChatCode("bob")));
        OAuth2Credentials credentials = tokens.await().value;
        assertFalse(credentials.isExpired());

        Result<OAuth2Credentials> refreshed = new Result<>();
        // Refreshing keeps the open id and gives credentials that can still fetch the profile.
        weChat.refreshCredentialInBackground(credentials, refreshed);
        OAuth2Credentials renewed = refreshed.await().value;
        assertEquals(credentials.getOpenId(), renewed.getOpenId());
        Result<TACOpenUserInfo> profile = new Result<>();
        weChat.getUserInfo(renewed, profile);
        assertEquals("bob", profile.await().value.getNickName());
        assertEquals(credentials.getOpenId(), profile.value.getOpenId());
    }

    @Test
    public void weChatRefusalsCarryTheirCodesAndTellWhenToSignInAgain() throws Exception {
        WeChatAuthProvider weChat = new WeChatAuthProvider(app);
        Result<OAuth2Credentials> denied = new Result<>();
        weChat.signIn(denied);
        answer(WXEntryActivity.class, authAnswer(sentToWeChat().transaction, BaseResp.ErrCode.ERR_AUTH_DENIED, null));
        // The message embeds the WeChat SDK error code, -4 for ERR_AUTH_DENIED, followed by a
        // fixed text for it.
        assertEquals("login fails, error code is -4, message is auth denied", denied.clientException.getMessage());

        Result<String> cancelled = new Result<>();
        weChat.requestAuthorizationCode(cancelled);
        answer(WXEntryActivity.class, authAnswer(sentToWeChat().transaction, BaseResp.ErrCode.ERR_USER_CANCEL, null));
        assertEquals("login fails, error code is -2, message is user canceled", cancelled.clientException.getMessage());

        Result<OAuth2Credentials> badRefresh = new Result<>();
        // A refresh token the server doesn't know is refused with service code 40030, which
        // isUserNeedSignIn treats as needing a new sign-in.
        weChat.refreshCredentialInBackground(new OAuth2Credentials.Builder().refreshToken("unknown").build(), badRefresh);
        QCloudServiceException refused = badRefresh.await().serviceException;
        assertEquals("40030", refused.getErrorCode());
        assertTrue(WeChatAuthProvider.isUserNeedSignIn(refused));
        Result<TACOpenUserInfo> badToken = new Result<>();
        weChat.getUserInfo(new OAuth2Credentials.Builder().accessToken("unknown").openId("o").expiresInSeconds(60)
                .tokenStartTime(System.currentTimeMillis()).build(), badToken);
        QCloudServiceException invalidToken = badToken.await().serviceException;
        // A refused access token gives 40001, which does not call for signing in again; neither
        // does null or an exception without a code.
        assertEquals("40001", invalidToken.getErrorCode());
        assertFalse(WeChatAuthProvider.isUserNeedSignIn(invalidToken));
        assertFalse(WeChatAuthProvider.isUserNeedSignIn(null));
        assertFalse(WeChatAuthProvider.isUserNeedSignIn(new QCloudServiceException("wechat json error")));
        Result<OAuth2Credentials> noRefreshToken = new Result<>();
        // With no refresh token the refresh fails synchronously with a client error.
        weChat.refreshCredentialInBackground(new OAuth2Credentials.Builder().build(), noRefreshToken);
        assertEquals("missing refresh token", noRefreshToken.clientException.getMessage());
    }
}
