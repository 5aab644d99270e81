/*
 * Stand-in for the QQ SDK. login, shareToQQ, shareToQzone and publishToQzone start the QQ app
 * (package com.tencent.mobileqq) for a result, with the app id and the request in the intent:
 * the action names the call, the extras hold the scope or the share's parameters.
 * onActivityResultData reads the QQ app's answer: RESULT_CANCELED is a cancel; otherwise the
 * extra "response" (JSON text) completes, or "error_code" with "error_message" is an error.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String TAG = "Tencent";

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public QQToken getQQToken() {
        return token;
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public int login(Activity activity, String scope, IUiListener listener) {
        Bundle params = new Bundle();
        params.putString("scope", scope);
        start(activity, "login", params, Constants.REQUEST_LOGIN);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        start(activity, "shareToQQ", params, Constants.REQUEST_QQ_SHARE);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        start(activity, "shareToQzone", params, Constants.REQUEST_QZONE_SHARE);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        start(activity, "publishToQzone", params, Constants.REQUEST_QZONE_SHARE);
    }

    private void start(Activity activity, String call, Bundle params, int requestCode) {
        Intent intent = new Intent(QQ_PACKAGE + ".action." + call).setPackage(QQ_PACKAGE)
                .putExtra("appid", token.getAppId()).putExtras(params);
        Log.i(TAG, call + " " + params);
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.onCancel();
        } else if (data.hasExtra("error_code")) {
            listener.onError(new UiError(data.getIntExtra("error_code", -1), data.getStringExtra("error_message"), null));
        } else {
            try {
                listener.onComplete(new JSONObject(data.getStringExtra("response")));
            } catch (JSONException | NullPointerException e) {
                listener.onError(new UiError(-4, "bad answer", data.getStringExtra("response")));
            }
        }
        return true;
    }
}
