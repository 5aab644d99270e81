/*
 * Holds the social config JSON and pulls the "qq" and "wechat" objects out of it once, at
 * construction.
 */
package com.tencent.tac.social;

import android.content.Context;

import org.json.JSONObject;

public class TACSocialOptions {
    private final JSONObject config;
    private JSONObject qqProviderConfig;
    private JSONObject wxProviderConfig;

    private TACSocialOptions(Context context, JSONObject config) {
        this.config = config;

        qqProviderConfig = getProviderConfig("qq");
        wxProviderConfig = getProviderConfig("wechat");
    }

    public JSONObject getQQProviderConfig() {
        return qqProviderConfig;
    }

    public JSONObject getWxProviderConfig() {
        return wxProviderConfig;
    }

    /**
     * Returns null when the config is null or has no object under the name, and both SDK holders
     * turn that null into an exception.
     */
    private JSONObject getProviderConfig(String name) {
        if (config != null) {
            return config.optJSONObject(name);
        }
        return null;
    }

}
