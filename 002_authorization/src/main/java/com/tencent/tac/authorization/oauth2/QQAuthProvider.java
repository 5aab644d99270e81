/*
 * Wraps the QQ open SDK to sign a user in and fetch their profile, reporting results through
 * QCloudResultListener. The constructor reads the "qq" provider config and lazily creates one
 * static Tencent instance that all providers share. signIn stores a login listener wrapper. The
 * host activity must then forward onActivityResult to handleActivityResult on the same provider
 * object, which passes the SDK result to that wrapper, and the wrapper turns the JSON into
 * OAuth2Credentials. getUserInfo loads a credential into the shared Tencent instance and asks the
 * SDK for the profile, which is converted into TACOpenUserInfo.
 */
package com.tencent.tac.authorization.oauth2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;
import com.tencent.qcloud.core.auth.OAuth2Credentials;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.tac.TACApplication;
import com.tencent.tac.authorization.TACAuthorizationOptions;
import com.tencent.tac.authorization.TACOpenUserInfo;
import com.tencent.tac.option.TACApplicationOptions;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

public class QQAuthProvider {

    private static final String DEFAULT_SCOPE = "get_simple_userinfo";

    public static final String PLATFORM = "QQ";

    /**
     * Static and created only once, so the app_id from the first provider's config is used for the
     * whole process. Later configs are not applied.
     */
    private static volatile Tencent mTencent; // QQ SDK tencent 实例

    private Context mContext;

    /**
     * Set by signIn and kept per instance. Results reach a listener only through the provider
     * object that started the sign-in.
     */
    private UILoginListenerWrapper tencentUiListener;  // QQ登录的后台监听

    public QQAuthProvider(Context context) {
        TACApplicationOptions applicationOptions = TACApplication.options();
        // The cast throws a ClassCastException if the "authorization" sub-option is some other
        // type.
        TACAuthorizationOptions options = (TACAuthorizationOptions) applicationOptions.sub("authorization");
        JSONObject config = options.getQQProviderConfig();
        if (config == null) {
            throw new IllegalArgumentException("missing qq config");
        }

        mContext = context.getApplicationContext();

        // Double-checked locking on the volatile field, so Tencent.createInstance runs once even
        // when providers are built on several threads.
        if (mTencent == null) {
            synchronized (QQAuthProvider.class) {
                if (mTencent == null) {
                    initTencent(context, config);
                }
            }
        }
    }

    /**
     * 获取用户资料请求
     *
     * @param credentials   QQ OAuth2认证信息
     * @param listener 获取用户资料的回调
     */
    public void getUserInfo(final OAuth2Credentials credentials, final QCloudResultListener<TACOpenUserInfo> listener) {

        QQToken qqToken = mTencent.getQQToken();
        mTencent.setOpenId(credentials.getOpenId());
        // An expired credential is passed with an expiry of "0". Otherwise its getExpiresInSeconds
        // value is passed as a decimal string, for example 7200 becomes "7200".
        mTencent.setAccessToken(credentials.getAccessToken(),
                (credentials.isExpired() ? 0 : credentials.getExpiresInSeconds()) + "");

        // Without a valid session the listener gets a client exception at once and no profile
        // request is sent.
        if (qqToken != null && qqToken.isSessionValid()) {
            UserInfo userInfo = new UserInfo(mContext, qqToken);
            // The wrapper keeps qqToken because the openId in the result comes from the token, not
            // from the profile JSON.
            userInfo.getUserInfo(new UIUserInfoListenerWrapper(qqToken, listener));
        } else {
            listener.onFailure(new QCloudClientException("credential is expired"), null);
        }
    }

    /**
     * activtiy对activityResult的回调处理
     *
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data        回调的返回数据
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that arrive before signIn was called on this instance are dropped.
        if (tencentUiListener == null) {
            return;
        }

        // QQ SDK 登录与 appbar 的请求码
        if (requestCode == Constants.REQUEST_LOGIN
                || requestCode == 10102) {
            Tencent.onActivityResultData(requestCode, resultCode, data, tencentUiListener);
        }

    }

    /**
     * 发起QQ登录
     *
     * @param activity       用户调用授权所使用的activity
     * @param resultListener 认证请求的回调
     */
    public void signIn(final Activity activity, final QCloudResultListener<OAuth2Credentials> resultListener) {
        // Each call replaces the previous wrapper, so only the latest sign-in's listener receives
        // the login result.
        tencentUiListener = new UILoginListenerWrapper(resultListener);
        mTencent.login(activity, DEFAULT_SCOPE, tencentUiListener);
    }

    private void initTencent(Context context, JSONObject config) {
        // The SDK is looked up by class name at run time. If it is absent, construction fails with
        // an IllegalStateException instead of failing later inside an SDK call.
        if (!hasQQOpenSdkLibrary()) {
            throw new IllegalStateException("missing qq opensdk");
        }

        String appId = config.optString("app_id");
        mTencent = Tencent.createInstance(appId, context.getApplicationContext());
    }

    private boolean hasQQOpenSdkLibrary() {
        try {
            Class.forName("com.tencent.tauth.Tencent");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    /**
     * Adapts IUiListener to QCloudResultListener. A JSON result is converted and passed to
     * onSuccess, a non-JSON result and SDK errors become service exceptions, and a cancel becomes
     * a client exception.
     */
    private static abstract class UIListenerWrapper<T> implements IUiListener {

        private final QCloudResultListener<T> customListener;

        UIListenerWrapper(QCloudResultListener<T> customListener) {
            this.customListener = customListener;
        }

        /**
         * 将QQ SDK返回的JSON结果转成相应的对象
         *
         * @param jsonObj json的对象
         * @return 转换后的对象
         */
        protected abstract T convert(JSONObject jsonObj);

        @Override
        public void onComplete(Object obj) {
            // Any result that is not a JSONObject, including null, is reported as "qq json error".
            if (obj instanceof JSONObject) {
                JSONObject jsonObj = (JSONObject) obj;

                T result = convert(jsonObj);

                customListener.onSuccess(result);
            } else {
                customListener.onFailure(null, new QCloudServiceException("qq json error"));
            }
        }

        @Override
        public void onError(UiError uiError) {
            QCloudServiceException exception = new QCloudServiceException(uiError.errorMessage);
            // The SDK's integer code is stored as a string, for example -6 becomes "-6".
            exception.setErrorCode(uiError.errorCode + "");
            customListener.onFailure(null, exception);
        }

        @Override
        public void onCancel() {
            customListener.onFailure(new QCloudClientException("user canceled"), null);
        }
    }

    private static class UILoginListenerWrapper extends UIListenerWrapper<OAuth2Credentials> {

        UILoginListenerWrapper(QCloudResultListener<OAuth2Credentials> customListener) {
            super(customListener);
        }

        @Override
        protected OAuth2Credentials convert(JSONObject jsonObject) {
            // The start time is the local time when the callback ran, so expiry is counted from
            // then. A missing expires_in gives 0. The scope is recorded as the scope that was
            // requested, and no refresh token is set.
            return new OAuth2Credentials.Builder()
                    .accessToken(jsonObject.optString("access_token"))
                    .tokenStartTime(System.currentTimeMillis())
                    .expiresInSeconds(jsonObject.optLong("expires_in"))
                    .openId(jsonObject.optString("openid"))
                    .scope(DEFAULT_SCOPE)
                    .platform(PLATFORM)
                    .build();
        }
    }

    private static class UIUserInfoListenerWrapper extends UIListenerWrapper<TACOpenUserInfo> {

        private QQToken qqToken;

        UIUserInfoListenerWrapper(QQToken qqToken, QCloudResultListener<TACOpenUserInfo> customListener) {
            super(customListener);
            this.qqToken = qqToken;
        }

        @Override
        protected TACOpenUserInfo convert(JSONObject jsonObject) {
            // 无figureurl_qq_2字段时使用figureurl_qq_1
            String avatar = jsonObject.optString("figureurl_qq_2").isEmpty()
                    ? jsonObject.optString("figureurl_qq_1")
                    : jsonObject.optString("figureurl_qq_2");

            // The whole profile JSON is also kept as additional info.
            return new TACOpenUserInfo(qqToken.getOpenId(), jsonObject.optString("nickname"), avatar, jsonObject);
        }
    }


}
