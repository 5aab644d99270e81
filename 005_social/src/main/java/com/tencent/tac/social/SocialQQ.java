/*
 * Lazily builds one process-wide QQ SDK client from the "social" options. The constructor checks
 * that the SDK class loads, that a QQ provider config exists and that it has a non-empty "appId",
 * and throws otherwise. A throw leaves the instance null, so the next getInstance call tries
 * again.
 */
package com.tencent.tac.social;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.tac.TACApplication;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;

public class SocialQQ {
    /**
     * Volatile so that the unlocked first check sees a fully built object.
     */
    private static volatile SocialQQ instance;
    private Tencent api;

    public static SocialQQ getInstance(Context context) {
        if (instance == null) {
            synchronized (SocialQQ.class) {
                if (instance == null) {
                    instance = new SocialQQ(context);
                }
            }
        }
        return instance;
    }

    private SocialQQ(Context context) {
        this.api = createApi(context);
    }

    public Tencent getApi() {
        return api;
    }

    private Tencent createApi(Context context) {
        if (!isSdkAvailable()) {
            throw new IllegalStateException("missing qq opensdk");
        }

        TACSocialOptions socialOptions = (TACSocialOptions) TACApplication.options().sub("social");
        JSONObject qqConfig = socialOptions.getQQProviderConfig();
        if (qqConfig == null) {
            throw new IllegalArgumentException("missing qq config");
        }

        String appId = qqConfig.optString("appId");
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("no qq app id");
        }

        return Tencent.createInstance(appId, context.getApplicationContext());
    }

    private boolean isSdkAvailable() {
        try {
            // A missing class throws rather than returning null, so the false result comes from
            // the catch.
            return Class.forName("com.tencent.tauth.Tencent") != null;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
