/*
 * Lazily builds one process-wide WeChat SDK client and keeps its app id. Construction checks that
 * the SDK class loads, reads the WeChat provider config from the "social" options, and requires a
 * non-empty "appId", throwing otherwise. On success it creates the client and registers the app id
 * with it. A throw leaves the instance null, so the next getInstance call retries.
 */
package com.tencent.tac.social;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tac.TACApplication;

import org.json.JSONObject;

public class SocialWeChat {
    private static volatile SocialWeChat instance;
    private IWXAPI api;
    /**
     * Assigned before the empty check, so it is non-empty whenever an instance exists; the handler
     * activity and WeChatAuthProvider both read it.
     */
    private String appId;

    public static SocialWeChat getInstance(Context context) {
        if (instance == null) {
            synchronized (SocialWeChat.class) {
                if (instance == null) {
                    instance = new SocialWeChat(context);
                }
            }
        }
        return instance;
    }

    private SocialWeChat(Context context) {
        initApi(context);
    }

    public IWXAPI getApi() {
        return api;
    }

    public String getAppId() {
        return appId;
    }

    private void initApi(Context context) {
        if (!isSdkAvailable()) {
            throw new IllegalStateException("missing wechat opensdk");
        }

        TACSocialOptions socialOptions = (TACSocialOptions) TACApplication.options().sub("social");
        JSONObject wxConfig = socialOptions.getWxProviderConfig();
        if (wxConfig == null) {
            throw new IllegalArgumentException("missing wechat config");
        }

        appId = wxConfig.optString("appId");
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("no wechat app id");
        }

        // Built from the application context so the singleton holds no activity, then registered
        // under the same app id.
        api = WXAPIFactory.createWXAPI(context.getApplicationContext(), appId, true);
        api.registerApp(appId);
    }

    private boolean isSdkAvailable() {
        try {
            return Class.forName("com.tencent.mm.opensdk.openapi.IWXAPI") != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
