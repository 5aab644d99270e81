/*
 * Drives WeChat sign-in through the WeChat open SDK and the api.weixin.qq.com HTTP endpoints.
 * signIn or requestAuthorizationCode stores its listener in a static field and sends an auth
 * request. The WeChat reply reaches a WeChatBaseSignInActivity subclass, which calls
 * setAuthorizationCode with the code. That method does one of three things: it exchanges the code
 * for OAuth2Credentials over HTTPS when an app key is configured, hands back credentials that hold
 * only the code, or passes on the raw code. getUserInfo and refreshCredentialInBackground call the
 * HTTP API directly. Every HTTP result is delivered on the UI thread executor and parsed by the
 * shared static helpers.
 */
package com.tencent.tac.authorization.oauth2;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.qcloud.core.auth.OAuth2Credentials;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpRequest;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.QCloudHttpClient;
import com.tencent.qcloud.core.task.TaskExecutors;
import com.tencent.tac.TACApplication;
import com.tencent.tac.authorization.TACAuthorizationOptions;
import com.tencent.tac.authorization.TACOpenUserInfo;
import com.tencent.tac.option.TACApplicationOptions;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatAuthProvider {

    public static final String PLATFORM = "WeChat";

    private static final String DEFAULT_SCOPE = "snsapi_userinfo";

    /**
     * Static and created once, so the first config's app_id is the one registered for the whole
     * process.
     */
    private static volatile IWXAPI api;//微信API

    /**
     * Kept per instance and used only by the refresh request.
     */
    private final String appId;

    /**
     * The pending listeners are static because the reply arrives through a separate activity and
     * not through this object. Each one is cleared when its result is delivered, and a second
     * request made before the reply replaces the first listener.
     */
    private static QCloudResultListener<OAuth2Credentials> resultListener;

    private static QCloudResultListener<String> acListener;

    public WeChatAuthProvider(Context context) {
        TACApplicationOptions applicationOptions = TACApplication.options();
        TACAuthorizationOptions options = (TACAuthorizationOptions) applicationOptions.sub("authorization");
        JSONObject config = options.getWxProviderConfig();
        if (config == null) {
            throw new IllegalArgumentException("missing wechat config");
        }

        appId = config.optString("app_id");
        if (api == null) {
            // Double-checked locking, so createWXAPI and registerApp run only once per process.
            synchronized (QQAuthProvider.class) {
                if (api == null) {
                    initWeChatApi(context, config);
                }
            }
        }

    }

    private void initWeChatApi(Context context, JSONObject config) {
        if (!hasWxOpenSdkLibrary()) {
            throw new IllegalStateException("missing wechat opensdk");
        }

        String appId = config.optString("app_id");
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
        api.registerApp(appId);
    }

    /**
     * 发送微信sdk请求，获取Authorization Code。
     *
     * @param resultListener 获取微信返回的相应
     */
    public void signIn(final QCloudResultListener<OAuth2Credentials> resultListener) {
        // The listener is stored before the request is sent, because the reply comes back later
        // and asynchronously through setAuthorizationCode.
        WeChatAuthProvider.resultListener = resultListener;

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = DEFAULT_SCOPE;
        req.state = "none";
        api.sendReq(req);
    }

    /**
     * 判断微信错误码是否为经过微信登录后重试可成功的错误
     *
     * @param e QCloudServiceException, 框架接口返回错误
     * @return true: 经过微信登录后重试可成功 ; false: 不可重试
     */
    public static boolean isUserNeedSignIn(QCloudServiceException e) {
        // Compares string codes because parseError stores WeChat's numeric errcode as text. For
        // example, a response with errcode 42002 yields "42002" and true. A null exception yields
        // false.
        if (e != null) {
            String errorCode = e.getErrorCode();
            return "40030".equals(errorCode) || "42002".equals(errorCode);
        }
        return false;
    }

    /**
     * 获取Authorization Code
     *
     * @param acListener 获取微信返回的相应
     */
    public void requestAuthorizationCode(final QCloudResultListener<String> acListener) {
        // Sends the same request as signIn, but the result is routed to acListener as a raw code.
        WeChatAuthProvider.acListener = acListener;

        final SendAuth.Req req = new SendAuth.Req();
        req.scope = DEFAULT_SCOPE;
        req.state = "none";
        api.sendReq(req);
    }

    /**
     * 获取用户资料请求,与获取登陆信息一致，都是需要先发送登陆的请求
     *
     * @param credentials   微信OAuth2.0的授权信息
     * @param listener 获取用户信息的回调
     */
    public void getUserInfo(final OAuth2Credentials credentials, final QCloudResultListener<TACOpenUserInfo> listener) {
        // Expiry is checked locally. An expired credential fails at once without a network call.
        if (credentials.isExpired()) {
            listener.onFailure(new QCloudClientException("credential is expired"), null);

            return;
        }

        HttpRequest<String> request = new HttpRequest.Builder<String>()
                .scheme("https")
                .method("GET")
                .host("api.weixin.qq.com")
                .path("/sns/userinfo")
                .query("access_token", credentials.getAccessToken())
                .query("openid", credentials.getOpenId())
                .build();

        // Runs asynchronously, and both callbacks run on the UI thread executor.
        QCloudHttpClient.getDefault().resolveRequest(request).schedule()
                .observeOn(TaskExecutors.UI_THREAD_EXECUTOR)
                .addResultListener(new QCloudResultListener<HttpResult<String>>() {

                    @Override
                    public void onSuccess(HttpResult<String> result) {
                        // A failed HTTP status goes to parseError. A successful status can still
                        // carry an errcode, which parseUserInfo checks.
                        if (result.isSuccessful()) {
                            parseUserInfo(result.content(), listener);
                        } else {
                            parseError(result.content(), listener);
                        }
                    }

                    @Override
                    public void onFailure(QCloudClientException clientException,
                                          QCloudServiceException serviceException) {
                        listener.onFailure(clientException, serviceException);
                    }
                });
    }

    /**
     * 刷新的请求
     *
     * @param credentials   微信OAuth2.0的授权信息
     * @param listener 刷新信息的回调
     */
    public void refreshCredentialInBackground(final OAuth2Credentials credentials, final QCloudResultListener<OAuth2Credentials> listener) {
        // Without a refresh token the listener fails at once and no request is sent.
        if (credentials.getRefreshToken() != null) {
            HttpRequest<String> request = new HttpRequest.Builder<String>()
                    .scheme("https")
                    .method("GET")
                    .host("api.weixin.qq.com")
                    .path("/sns/oauth2/refresh_token")
                    .query("appid", appId)
                    .query("grant_type", "refresh_token")
                    .query("refresh_token", credentials.getRefreshToken())
                    .build();

            QCloudHttpClient.getDefault().resolveRequest(request).schedule()
                    .observeOn(TaskExecutors.UI_THREAD_EXECUTOR)
                    .addResultListener(new QCloudResultListener<HttpResult<String>>() {
                        @Override
                        public void onSuccess(HttpResult<String> result) {
                            if (result.isSuccessful()) {
                                // Builds new credentials with a new local start time, taken from
                                // the response.
                                parseCredentials(result.content(), listener);
                            } else {
                                parseError(result.content(), listener);
                            }
                        }

                        @Override
                        public void onFailure(QCloudClientException clientException,
                                              QCloudServiceException serviceException) {
                            listener.onFailure(clientException, serviceException);
                        }
                    });
        } else {
            listener.onFailure(new QCloudClientException("missing refresh token"), null);
        }
    }

    /**
     * 提供给wxpapi处理http回来的AuthorizationCode或是处理已经获得OAuth2Credentials
     *
     * @param code      微信http回来的AuthorizationCode
     * @param appId     微信应用的app id
     * @param appKey    微信应用的app key，为空时直接返回AuthorizationCode
     * @param errorCode 微信返回的错误码
     */
    static void setAuthorizationCode(String code, String appId, String appKey, int errorCode) {
        // A reply that arrives with no request pending is ignored.
        if (resultListener == null && acListener == null) {
            return;
        }

        // An empty or null code, which the activity passes on every non-OK response, fails
        // whichever listener is pending, with resultListener taking precedence, and then clears
        // both. For example, an ERR_USER_CANCEL code gives the message "login fails, error code is
        // <code>, message is user canceled".
        if (TextUtils.isEmpty(code)) {
            // A raw type is used because the two listeners have different result types.
            QCloudResultListener listener = resultListener != null ? resultListener : acListener;
            listener.onFailure(new QCloudClientException(String.format(Locale.ENGLISH,
                    "login fails, error code is %d, message is %s", errorCode, getErrorMessage(errorCode))), null);
            resultListener = null;
            acListener = null;

            return;
        }

        // When both listeners are pending, resultListener is served first and acListener stays
        // pending, except on the failure path above. The listener is copied to a local and its
        // field cleared before the request, so a new signIn made during the exchange keeps its own
        // listener.
        if (resultListener != null && !TextUtils.isEmpty(appKey)) {
            //发送验证请求获得OAuth2.0凭证
            final QCloudResultListener<OAuth2Credentials> listener = resultListener;
            resultListener = null;
            HttpRequest<String> request = new HttpRequest.Builder<String>()
                    .scheme("https")
                    .method("GET")
                    .host("api.weixin.qq.com")
                    .path("/sns/oauth2/access_token")
                    .query("appid", appId)
                    .query("secret", appKey)
                    .query("grant_type", "authorization_code")
                    .query("code", code)
                    .build();

            QCloudHttpClient.getDefault().resolveRequest(request).schedule()
                    .observeOn(TaskExecutors.UI_THREAD_EXECUTOR)
                    .addResultListener(new QCloudResultListener<HttpResult<String>>() {

                        @Override
                        public void onSuccess(HttpResult<String> result) {
                            if (result.isSuccessful()) {
                                parseCredentials(result.content(), listener);
                            } else {
                                parseError(result.content(), listener);
                            }
                        }

                        @Override
                        public void onFailure(QCloudClientException clientException,
                                              QCloudServiceException serviceException) {
                            listener.onFailure(clientException, serviceException);
                        }
                    });
        } else if (resultListener != null) {
            OAuth2Credentials oAuth2Credentials = new OAuth2Credentials.Builder().authorizationCode(code).build();
            resultListener.onSuccess(oAuth2Credentials);
            resultListener = null;
        } else {
            // Only acListener is pending at this point, so the code is handed over as it is.
            acListener.onSuccess(code);
            acListener = null;
        }
    }

    /**
     * Maps WeChat SDK result codes to messages. ERR_OK, ERR_COMM, ERR_SENT_FAILED and any unlisted
     * code all give "unknown reason".
     */
    private static String getErrorMessage(int errorCode) {
        switch (errorCode) {
            case BaseResp.ErrCode.ERR_BAN:
                return "app signature is not matched";
            case BaseResp.ErrCode.ERR_UNSUPPORT:
                return "wechat client version not support";
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                return "auth denied";
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                return "user canceled";
            case BaseResp.ErrCode.ERR_SENT_FAILED:
            case BaseResp.ErrCode.ERR_COMM:
            case BaseResp.ErrCode.ERR_OK:
            default:
                return "unknown reason";
        }
    }

    /**
     * Builds a service exception from errcode and errmsg. A missing errcode becomes 0 and so "0",
     * and a body that is not JSON gives "wechat json error" wrapping the parse exception.
     */
    private static <T> void parseError(String cloudRes, QCloudResultListener<T> listener) {
        if (listener == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(cloudRes);
            int errorCode = jsonObject.optInt("errcode");
            String errorMessage = jsonObject.optString("errmsg");

            QCloudServiceException exception = new QCloudServiceException(errorMessage);
            exception.setErrorCode(errorCode + "");
            listener.onFailure(null, exception);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure(null, new QCloudServiceException("wechat json error", e));
        }
    }

    private static void parseCredentials(String cloudRes, QCloudResultListener<OAuth2Credentials> listener) {
        if (listener == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(cloudRes);
            // An HTTP success can still carry a WeChat error. A nonzero errcode is reported as a
            // failure, and a missing errcode reads as 0 and counts as success.
            if (jsonObject.optInt("errcode") != 0) {
                parseError(cloudRes, listener);
                return;
            }

            // 返回给业务的授权信息
            OAuth2Credentials wxCredentials = new OAuth2Credentials.Builder()
                    .accessToken(jsonObject.optString("access_token"))
                    .tokenStartTime(System.currentTimeMillis())
                    .expiresInSeconds(jsonObject.optLong("expires_in"))
                    .openId(jsonObject.optString("openid"))
                    .refreshToken(jsonObject.optString("refresh_token"))
                    .scope(jsonObject.optString("scope"))
                    .platform(PLATFORM)//设置授权平台
                    .build();
            // The start time is the local time of parsing, so expiry is counted from when the
            // response was read. A missing expires_in gives 0.
            listener.onSuccess(wxCredentials);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure(null, new QCloudServiceException("wechat json error", e));
        }
    }

    private static void parseUserInfo(String cloudRes, QCloudResultListener<TACOpenUserInfo> listener) {
        if (listener == null) {
            return;
        }

        try {
            JSONObject jsonObject = new JSONObject(cloudRes);
            // Applies the same errcode rule as parseCredentials. The full profile JSON is also
            // kept as additional info, so fields beyond the three read here stay reachable.
            if (jsonObject.optInt("errcode") != 0) {
                parseError(cloudRes, listener);
                return;
            }

            TACOpenUserInfo tacOpenUserInfo = new TACOpenUserInfo(
                    jsonObject.optString("openid"),
                    jsonObject.optString("nickname"),
                    jsonObject.optString("headimgurl"),
                    jsonObject);
            listener.onSuccess(tacOpenUserInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFailure(null, new QCloudServiceException("wechat json error", e));
        }
    }

    /**
     * Checked by class name at run time, so a missing SDK gives an IllegalStateException during
     * construction.
     */
    private boolean hasWxOpenSdkLibrary() {
        try {
            Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

}
