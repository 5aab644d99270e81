/*
 * Holds the "authorization" option block and, once at construction, picks the entries named "qq"
 * and "wechat" out of its "provider" array, so both getters return cached objects without
 * searching again.
 */
package com.tencent.tac.authorization;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class TACAuthorizationOptions {

    private final JSONObject providerConfig;

    private JSONObject qqProviderConfig;
    private JSONObject wxProviderConfig;
    private boolean autoRefreshCredential = true;


    private TACAuthorizationOptions(Context context, JSONObject config) {
        this.providerConfig = config;

        //cache qq and wechat provider config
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
     * Scans the "provider" array in order and returns the first entry whose "name" equals the
     * argument. It returns null when there is no config, no array or no match, and callers turn
     * that null into a missing-config exception.
     */
    private JSONObject getProviderConfig(String name) {
        if (providerConfig != null) {
            JSONArray providers = providerConfig.optJSONArray("provider");
            if (providers != null) {
                for (int i = 0; i < providers.length(); i++) {
                    JSONObject providerConfig = providers.optJSONObject(i);
                    String providerName = providerConfig.optString("name");
                    if (name.equals(providerName)) {
                        return providerConfig;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns this so that setter calls can be chained.
     */
    TACAuthorizationOptions setAutoRefreshCredential(boolean autoRefreshCredential) {
        this.autoRefreshCredential = autoRefreshCredential;
        return this;
    }

}
