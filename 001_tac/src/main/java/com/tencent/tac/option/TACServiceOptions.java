/*
 * Base class for per-service options; it resolves each setting from one of two sources. Subclass
 * constructors pass the service name and call the load methods with either a JSON entry or
 * Resources. A non-null JSON object wins outright, so a key missing from it yields the default
 * even when a matching resource exists. Resource lookups depend on
 * TACApplicationOptions.packageName having been set first.
 */
package com.tencent.tac.option;

import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONObject;

/**
 * 服务选项基类
 * A value comes from the service's JSON entry when one is given, else from the app's resource
 * named "<service>_<key>" (bool, integer or string), else from the default.
 */
public abstract class TACServiceOptions {

    private final String name;
    /**
     * Starts true; only setAutoStart changes it, since the load methods leave it alone.
     */
    private boolean autoStart = true;

    protected TACServiceOptions(@NonNull String name) {
        this.name = name;
    }

    public boolean isAutoStart() {
        return autoStart;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    protected boolean loadBooleanValue(@Nullable Resources res, @Nullable JSONObject object, @NonNull String key, boolean defaultValue) {
        if (object != null) {
            return object.optBoolean(key, defaultValue);
        }
        int id = resourceId(res, key, "bool");
        return id != 0 ? res.getBoolean(id) : defaultValue;
    }

    protected int loadIntegerValue(@Nullable Resources res, @Nullable JSONObject object, @NonNull String key, int defaultValue) {
        if (object != null) {
            return object.optInt(key, defaultValue);
        }
        int id = resourceId(res, key, "integer");
        return id != 0 ? res.getInteger(id) : defaultValue;
    }

    protected long loadLongValue(@Nullable Resources res, @Nullable JSONObject object, @NonNull String key, long defaultValue) {
        if (object != null) {
            return object.optLong(key, defaultValue);
        }
        int id = resourceId(res, key, "integer");
        // A long value taken from resources comes from an integer resource and is widened.
        return id != 0 ? res.getInteger(id) : defaultValue;
    }

    @Nullable
    protected String loadStringValue(@Nullable Resources res, @Nullable JSONObject object, @NonNull String key, @Nullable String defaultValue) {
        if (object != null) {
            return object.optString(key, defaultValue);
        }
        int id = resourceId(res, key, "string");
        return id != 0 ? res.getString(id) : defaultValue;
    }

    private int resourceId(@Nullable Resources res, @NonNull String key, @NonNull String type) {
        // For the service analytics and the key appKey this looks up analytics_appKey.
        // getIdentifier gives 0 when no such resource exists, and the callers treat 0 as "use the
        // default".
        return res == null ? 0 : res.getIdentifier(name + "_" + key, type, TACApplicationOptions.packageName);
    }
}
