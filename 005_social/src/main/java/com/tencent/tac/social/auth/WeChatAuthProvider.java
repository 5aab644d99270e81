/*
 * Signs in with WeChat, exchanges and refreshes tokens, and fetches the WeChat profile. signIn and
 * requestAuthorizationCode store their listener in a static field and send an auth request tagged
 * with an "auth_" transaction. The WeChat handler activity later calls setAuthorizationCode with
 * the result, which completes whichever listener is pending. getUserInfo and
 * refreshCredentialInBackground call the WeChat web API through the shared HTTP client and parse
 * its JSON on the UI thread. Every outcome reaches the caller through QCloudResultListener, and
 * WeChat "errcode" replies become service exceptions.
 */
package com.tencent.tac.social.auth;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.qcloud.core.auth.OAuth2Credentials;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpRequest;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.QCloudHttpClient;
import com.tencent.qcloud.core.task.TaskExecutors;
import com.tencent.tac.social.SocialWeChat;
import com.tencent.tac.social.WeChatTransaction;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatAuthProvider {
    private IWXAPI api;
    /**
     * Both listener fields are static so that the static setAuthorizationCode, called from the
     * handler activity, can reach them. Each is cleared once answered, and a new request replaces
     * an unanswered one.
     */
    private static QCloudResultListener<OAuth2Credentials> signInListener;
    private static QCloudResultListener<String> authCodeListener;
    private final String appId;
    public static final String PLATFORM = "WeChat";

    public WeChatAuthProvider(Context context) {
        SocialWeChat socialWeChat = SocialWeChat.getInstance(context);
        api = socialWeChat.getApi();
        appId = socialWeChat.getAppId();
    }

    /**
     * Only the listener is stored here. The reply arrives later through setAuthorizationCode,
     * which gives this listener priority over a pending requestAuthorizationCode listener.
     */
    public void signIn(QCloudResultListener<OAuth2Credentials> resultListener) {
        signInListener = resultListener;

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        // The "auth_" prefix is what lets the handler activity route the response back to
        // setAuthorizationCode.
        req.transaction = WeChatTransaction.genAuthTransaction();
        api.sendReq(req);
    }

    /**
     * Sends the same request as signIn, but its listener receives the raw code string, which is
     * delivered only when no signIn listener is pending.
     */
    public void requestAuthorizationCode(QCloudResultListener<String> resultListener) {
        authCodeListener = resultListener;

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "none";
        req.transaction = WeChatTransaction.genAuthTransaction();
        api.sendReq(req);
    }

    /**
     * True only for error codes 40030 and 42002. Any other code, a missing code, or null, gives
     * false.
     */
    public static boolean isUserNeedSignIn(QCloudServiceException e) {
        if (e != null) {
            final String errorCode = String.valueOf(e.getErrorCode());
            switch (errorCode) {
                case "40030":
                case "42002":
                    return true;
                default:
                    return false;
            }
        }
        return false;
    }

    public void getUserInfo(OAuth2Credentials credentials, QCloudResultListener<TACOpenUserInfo> resultListener) {
        // Expired credentials fail at once, without a request.
        if (credentials.isExpired()) {
            resultListener.onFailure(new QCloudClientException("credential is expired"), null);
            return;
        }

        // A GET carrying the access token and open id. Results are delivered on the UI thread, so
        // listeners may touch views.
        QCloudHttpClient.getDefault().resolveRequest(
                new HttpRequest.Builder<String>()
                        .scheme("https")
                        .method("GET")
                        .host("api.weixin.qq.com")
                        .path("/sns/userinfo")
                        .query("access_token", credentials.getAccessToken())
                        .query("openid", credentials.getOpenId())
                        .build()).schedule().observeOn(TaskExecutors.UI_THREAD_EXECUTOR)
                .addResultListener(new QCloudResultListener<HttpResult<String>>() {
                    public void handleHttpResult(HttpResult<String> result) {
                        // An unsuccessful HTTP result is parsed as a WeChat error body. A
                        // successful one can still carry an "errcode", which
                        // handleUserInfoResponse checks.
                        if (result.isSuccessful()) {
                            handleUserInfoResponse(result.content(), resultListener);
                        } else {
                            handleErrorResponse(result.content(), resultListener);
                        }
                    }

                    @Override
                    public void onFailure(QCloudClientException clientException, QCloudServiceException serviceException) {
                        // Transport failures are passed straight through to the caller.
                        resultListener.onFailure(clientException, serviceException);
                    }

                    @Override
                    public void onSuccess(HttpResult<String> result) {
                        handleHttpResult(result);
                    }
                });
    }

    public void refreshCredentialInBackground(final OAuth2Credentials credentials, final QCloudResultListener<OAuth2Credentials> resultListener) {
        // A null refresh token fails at once, while an empty one is still sent.
        if (credentials.getRefreshToken() != null) {
            // Uses this provider's app id with the stored refresh token. The reply goes through
            // handleTokenResponse, so it yields fresh credentials with a new start time.
            QCloudHttpClient.getDefault().resolveRequest(
                    new HttpRequest.Builder<String>()
                            .scheme("https")
                            .method("GET")
                            .host("api.weixin.qq.com")
                            .path("/sns/oauth2/refresh_token")
                            .query("appid", appId)
                            .query("grant_type", "refresh_token")
                            .query("refresh_token", credentials.getRefreshToken())
                            .build()).schedule().observeOn(TaskExecutors.UI_THREAD_EXECUTOR)
                    .addResultListener(new QCloudResultListener<HttpResult<String>>() {
                        public void handleHttpResult(HttpResult<String> result) {
                            if (result.isSuccessful()) {
                                handleTokenResponse(result.content(), resultListener);
                            } else {
                                handleErrorResponse(result.content(), resultListener);
                            }
                        }

                        @Override
                        public void onFailure(QCloudClientException clientException,
                                              QCloudServiceException serviceException) {
                            resultListener.onFailure(clientException, serviceException);
                        }

                        @Override
                        public void onSuccess(HttpResult<String> result) {
                            handleHttpResult(result);
                        }
                    });
        } else {
            resultListener.onFailure(new QCloudClientException("missing refresh token"), null);
        }
    }

    /**
     * Completes whichever WeChat auth request is pending, and returns quietly when none is. A
     * non-empty code goes to the sign-in listener as code-only credentials when no app key is
     * given. It goes to the code listener when no sign-in is pending. With an app key and a
     * pending sign-in, it is exchanged over HTTP for full credentials. An empty or null code fails
     * the pending listener with the error code and its message, and clears both listeners.
     */
    public static void setAuthorizationCode(String code, String appId, String appKey, int errorCode) {
        if (signInListener == null && authCodeListener == null) {
            return;
        }

        if (!TextUtils.isEmpty(code)) {
            if (signInListener == null || TextUtils.isEmpty(appKey)) {
                if (signInListener != null) {
                    OAuth2Credentials credentials = new OAuth2Credentials.Builder()
                            .authorizationCode(code)
                            .build();

                    // These credentials carry only the authorization code, with no access token or
                    // open id.
                    signInListener.onSuccess(credentials);
                    signInListener = null;
                } else {
                    authCodeListener.onSuccess(code);
                    authCodeListener = null;
                }
            } else {
                // The app key is sent as the "secret" query parameter next to the caller's app id.
                // The listener is taken now, so a signIn started in the meantime waits for its own
                // answer.
                final QCloudResultListener<OAuth2Credentials> listener = signInListener;
                signInListener = null;
                QCloudHttpClient.getDefault().resolveRequest(
                        new HttpRequest.Builder<String>()
                                .scheme("https")
                                .method("GET")
                                .host("api.weixin.qq.com")
                                .path("/sns/oauth2/access_token")
                                .query("appid", appId)
                                .query("secret", appKey)
                                .query("grant_type", "authorization_code")
                                .query("code", code)
                                .build()).schedule().observeOn(TaskExecutors.UI_THREAD_EXECUTOR)
                        .addResultListener(new QCloudResultListener<HttpResult<String>>() {
                            public void handleHttpResult(HttpResult<String> result) {
                                if (result.isSuccessful()) {
                                    handleTokenResponse(result.content(), listener);
                                } else {
                                    handleErrorResponse(result.content(), listener);
                                }
                            }

                            @Override
                            public void onFailure(QCloudClientException clientException,
                                                  QCloudServiceException serviceException) {
                                listener.onFailure(clientException, serviceException);
                            }

                            @Override
                            public void onSuccess(HttpResult<String> result) {
                                handleHttpResult(result);
                            }
                        });
            }
        } else {
            // The sign-in listener is chosen when both are pending, and both fields are cleared
            // afterwards.
            QCloudResultListener listener = signInListener != null ? signInListener : authCodeListener;
            // With the cancel error code the message ends "message is user canceled"; a code that
            // getErrorMessage does not list ends "unknown reason".
            listener.onFailure(new QCloudClientException(String.format(Locale.ENGLISH, "login fails, error code is %d, message is %s",
                            errorCode, getErrorMessage(errorCode))),
                    null);
            signInListener = null;
            authCodeListener = null;
        }
    }

    /**
     * Maps only four SDK error codes to text; every other code, success included, reads "unknown
     * reason".
     */
    private static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                return "user canceled";
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                return "auth denied";
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                return "wechat client version not support";
            case BaseResp.ErrCode.ERR_BAN:
                return "app signature is not matched";
            default:
                return "unknown reason";
        }
    }

    /**
     * Turns a WeChat error body into a service exception carrying "errcode" as a string and
     * "errmsg" as the message. A body that is not JSON fails with "wechat json error" instead. A
     * JSON body without these keys gives code "0" and an empty message, and a null listener makes
     * the call do nothing.
     */
    private static <T> void handleErrorResponse(String content, QCloudResultListener<T> listener) {
        if (listener == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(content);
            int errorCode = jsonObject.optInt("errcode");
            String errorMsg = jsonObject.optString("errmsg");
            QCloudServiceException serviceException = new QCloudServiceException(errorMsg);
            serviceException.setErrorCode(errorCode + "");
            listener.onFailure(null, serviceException);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure(null, new QCloudServiceException("wechat json error", e));
        }
    }

    /**
     * A JSON parse error or a non-zero "errcode" fails. A body without these keys still succeeds
     * with empty strings and 0. The start time is receipt time, so "expires_in": 7200 means expiry
     * 7 200 000 ms from now.
     */
    private static void handleTokenResponse(String content, QCloudResultListener<OAuth2Credentials> listener) {
        if (listener == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            // A missing "errcode" reads as 0 and passes; only a non-zero code is re-parsed as an
            // error body.
            if (jsonObject.optInt("errcode") != 0) {
                handleErrorResponse(content, listener);
                return;
            }
            OAuth2Credentials credentials = new OAuth2Credentials.Builder()
                    .accessToken(jsonObject.optString("access_token"))
                    .tokenStartTime(System.currentTimeMillis())
                    .expiresInSeconds(jsonObject.optLong("expires_in"))
                    .openId(jsonObject.optString("openid"))
                    .refreshToken(jsonObject.optString("refresh_token"))
                    .scope(jsonObject.optString("scope"))
                    .platform(PLATFORM)
                    .build();

            listener.onSuccess(credentials);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure(null, new QCloudServiceException("wechat json error", e));
        }
    }

    /**
     * Parses a profile reply into TACOpenUserInfo from "openid", "nickname" and "headimgurl",
     * keeping the whole JSON as addition info. A JSON parse error or a non-zero "errcode" fails
     * instead.
     */
    private static void handleUserInfoResponse(String content, QCloudResultListener<TACOpenUserInfo> listener) {
        if (listener == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(content);
            if (jsonObject.optInt("errcode") != 0) {
                handleErrorResponse(content, listener);
                return;
            }
            TACOpenUserInfo userInfo = new TACOpenUserInfo(jsonObject.optString("openid"),
                    jsonObject.optString("nickname"),
                    jsonObject.optString("headimgurl"),
                    jsonObject);

            listener.onSuccess(userInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure(null, new QCloudServiceException("wechat json error", e));
        }
    }


}
