/*
 * Signs in with QQ and fetches the QQ profile through the shared SocialQQ client. signIn starts
 * the SDK login with a credential listener and keeps that listener. The host activity's results
 * reach it through handleActivityResult, and the listener turns the login JSON into
 * OAuth2Credentials. getUserInfo loads those credentials back into the SDK, requests the profile
 * and maps it into TACOpenUserInfo. Both paths report through QCloudResultListener, with SDK
 * errors as service exceptions and cancel as a client exception.
 */
package com.tencent.tac.social.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;
import com.tencent.qcloud.core.auth.OAuth2Credentials;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.tac.social.SocialQQ;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQAuthProvider {
    private Tencent tencent;
    private Context context;
    /**
     * Kept from the latest signIn so handleActivityResult can pass the login result to it; a later
     * signIn replaces it.
     */
    private QQCredentialListener loginListener;
    public static final String PLATFORM = "QQ";

    private static abstract class QQJsonListener<T> implements IUiListener {
        private final QCloudResultListener<T> resultListener;

        QQJsonListener(QCloudResultListener<T> resultListener) {
            this.resultListener = resultListener;
        }

        @Override
        public void onComplete(Object response) {
            // Any response that is not a JSONObject, null included, fails with a service exception
            // instead of being parsed.
            if (response instanceof JSONObject) {
                T parsed = parseResponse((JSONObject) response);
                resultListener.onSuccess(parsed);
            } else {
                resultListener.onFailure(null, new QCloudServiceException("qq json error"));
            }
        }

        @Override
        public void onError(UiError uiError) {
            // The SDK's error code and message go to the listener as a service exception.
            QCloudServiceException exception = new QCloudServiceException(uiError.errorMessage);
            exception.setErrorCode(uiError.errorCode + "");
            resultListener.onFailure(null, exception);
        }

        /**
         * Cancellation fails with a client exception, so a pending sign-in or profile request ends.
         */
        @Override
        public void onCancel() {
            resultListener.onFailure(new QCloudClientException("user canceled"), null);
        }

        protected abstract T parseResponse(JSONObject jsonObject);
    }

    private static class QQCredentialListener extends QQJsonListener<OAuth2Credentials> {
        QQCredentialListener(QCloudResultListener<OAuth2Credentials> resultListener) {
            super(resultListener);
        }

        @Override
        protected OAuth2Credentials parseResponse(JSONObject jsonObject) {
            return buildCredentials(jsonObject);
        }

        protected OAuth2Credentials buildCredentials(JSONObject jsonObject) {
            // The start time is the moment of parsing, so "expires_in": 7200 means expiry 7200
            // seconds from now. A missing key gives 0, and the scope is fixed to the one signIn
            // requests rather than read from the response.
            return new OAuth2Credentials.Builder()
                    .accessToken(jsonObject.optString("access_token"))
                    .tokenStartTime(System.currentTimeMillis())
                    .expiresInSeconds(jsonObject.optLong("expires_in"))
                    .openId(jsonObject.optString("openid"))
                    .scope("get_simple_userinfo")
                    .platform(PLATFORM)
                    .build();
        }
    }

    private static class QQUserInfoListener extends QQJsonListener<TACOpenUserInfo> {

        /**
         * Supplies the open id, because the profile JSON is not read for it.
         */
        private QQToken qqToken;

        QQUserInfoListener(QQToken qqToken, QCloudResultListener<TACOpenUserInfo> resultListener) {
            super(resultListener);
            this.qqToken = qqToken;
        }

        @Override
        protected TACOpenUserInfo parseResponse(JSONObject jsonObject) {
            return buildUserInfo(jsonObject);
        }

        protected TACOpenUserInfo buildUserInfo(JSONObject jsonObject) {
            // The whole profile JSON is also kept as addition info. The avatar prefers
            // "figureurl_qq_2" and falls back to "figureurl_qq_1" when the first is absent or
            // empty.
            return new TACOpenUserInfo(qqToken.getOpenId(),
                    jsonObject.optString("nickname"),
                    // use higher resolution
                    TextUtils.isEmpty(jsonObject.optString("figureurl_qq_2")) ?
                            jsonObject.optString("figureurl_qq_1") :
                            jsonObject.optString("figureurl_qq_2"),
                    jsonObject);
        }
    }

    public QQAuthProvider(Context context) {
        // Stored as the application context, which is later passed to UserInfo.
        this.context = context.getApplicationContext();
        tencent = SocialQQ.getInstance(this.context).getApi();
    }

    public void signIn(Activity activity, QCloudResultListener<OAuth2Credentials> resultListener) {
        loginListener = new QQCredentialListener(resultListener);
        // This scope string matches the one written into the credentials that buildCredentials
        // creates.
        tencent.login(activity, "get_simple_userinfo", loginListener);
    }

    public void getUserInfo(OAuth2Credentials credentials, QCloudResultListener<TACOpenUserInfo> resultListener) {
        QQToken qqToken = tencent.getQQToken();

        tencent.setOpenId(credentials.getOpenId());
        // The SDK takes the lifetime as a string, so 7200 becomes "7200"; expired credentials give
        // "0", so the session check fails.
        tencent.setAccessToken(credentials.getAccessToken(),
                (credentials.isExpired() ? 0 : credentials.getExpiresInSeconds()) + "");

        // A null token and an invalid session both fail with a client exception; only a valid
        // session reaches the profile request.
        if (qqToken != null && qqToken.isSessionValid()) {
            UserInfo userInfo = new UserInfo(context, qqToken);
            userInfo.getUserInfo(new QQUserInfoListener(qqToken, resultListener));
        } else {
            resultListener.onFailure(new QCloudClientException("credential is expired"), null);
        }
    }

    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other request codes, and any result before the first signIn, are ignored.
        if (loginListener != null && requestCode == Constants.REQUEST_LOGIN) {
            Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
        }
    }
}
