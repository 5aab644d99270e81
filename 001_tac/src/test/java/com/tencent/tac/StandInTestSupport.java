package com.tencent.tac;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.qcloud.core.common.QCloudClientException;
import com.tencent.qcloud.core.common.QCloudResultListener;
import com.tencent.qcloud.core.common.QCloudServiceException;
import com.tencent.qcloud.core.http.HttpRequest;
import com.tencent.qcloud.core.http.QCloudHttpClient;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * Shared by the sign-in tests: the stand-in server that every request goes to, and the QQ and
 * WeChat apps' side of a sign-in.
 */
public final class StandInTestSupport {

    private static StandInServer server;

    private StandInTestSupport() {
    }

    /** Points the client at a stand-in server without keys, started once. */
    public static void useServer() throws Exception {
        if (server == null) {
            server = StandInServer.start(0, null, null);
        }
        System.setProperty("qcloud.http.redirect", server.address());
    }

    /** Records a listener's outcome. */
    public static class Result<T> implements QCloudResultListener<T> {
        public volatile T value;
        public volatile QCloudClientException clientException;
        public volatile QCloudServiceException serviceException;
        public volatile boolean failed;

        @Override
        public void onSuccess(T result) {
            value = result;
        }

        @Override
        public void onFailure(QCloudClientException clientException, QCloudServiceException serviceException) {
            this.clientException = clientException;
            this.serviceException = serviceException;
            failed = true;
        }

        public Result<T> await() throws Exception {
            TACTestSupport.await(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return value != null || failed;
                }
            });
            return this;
        }
    }

    /** What the QQ or WeChat app gets from its server for the user: a QQ login or a WeChat code. */
    public static JSONObject issue(String path, String appId, String user) throws Exception {
        return new JSONObject(QCloudHttpClient.getDefault().resolveRequest(new HttpRequest.Builder<String>()
                .host("open.example.com").path(path).query("appid", appId).query("user", user).build())
                .executeNow().content());
    }

    /** WeChat's answer, delivered to the app's activity. */
    public static void answer(Class<? extends Activity> activity, BaseResp resp) {
        Bundle extras = new Bundle();
        resp.toBundle(extras);
        Robolectric.buildActivity(activity, new Intent(RuntimeEnvironment.getApplication(), activity).putExtras(extras)).setup();
    }

    public static SendAuth.Resp authAnswer(String transaction, int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.transaction = transaction;
        resp.errCode = errCode;
        resp.code = code;
        return resp;
    }
}
