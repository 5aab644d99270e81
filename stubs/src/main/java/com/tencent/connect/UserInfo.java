/*
 * Stand-in for the QQ SDK's profile call: asks the QQ server (GET graph.qq.com/user/get_user_info)
 * for the profile of the token's open id and answers on the main thread: the JSON profile, or an
 * error with the server's ret and msg.
 */
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpRequest;
import com.tencent.qcloud.core.http.HttpResult;
import com.tencent.qcloud.core.http.QCloudHttpClient;
import com.tencent.qcloud.core.task.TaskExecutors;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

    private final QQToken token;

    public UserInfo(Context context, QQToken token) {
        this.token = token;
    }

    public void getUserInfo(final IUiListener listener) {
        QCloudHttpClient.getDefault().resolveRequest(new HttpRequest.Builder<String>()
                .host("graph.qq.com").path("/user/get_user_info")
                .query("access_token", token.getAccessToken())
                .query("oauth_consumer_key", token.getAppId())
                .query("openid", token.getOpenId())
                .build()).observeOn(TaskExecutors.UI_THREAD_EXECUTOR)
                .addResultListener(new QCloudResultListener<HttpResult<String>>() {
                    @Override
                    public void onSuccess(HttpResult<String> result) {
                        try {
                            JSONObject profile = new JSONObject(result.content());
                            if (profile.optInt("ret", -1) == 0) {
                                listener.onComplete(profile);
                            } else {
                                listener.onError(new UiError(profile.optInt("ret", -1), profile.optString("msg"), result.content()));
                            }
                        } catch (JSONException e) {
                            listener.onError(new UiError(-4, "bad answer", result.content()));
                        }
                    }

                    @Override
                    public void onFailure(QCloudClientException clientException, QCloudServiceException serviceException) {
                        listener.onError(new UiError(-2, clientException.getMessage(), null));
                    }
                }).schedule();
    }
}
