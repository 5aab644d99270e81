/*
 * Stand-in for the device-id service's answer: the id, carried as JSON {"mid": ...}.
 */
package com.tencent.mid.api;

import org.json.JSONException;
import org.json.JSONObject;

public class MidEntity {

    private final String mid;

    MidEntity(String mid) {
        this.mid = mid;
    }

    public static MidEntity parse(String json) {
        try {
            return new MidEntity(new JSONObject(json).optString("mid", null));
        } catch (JSONException e) {
            return new MidEntity(null);
        }
    }

    public String getMid() {
        return mid;
    }

    @Override
    public String toString() {
        try {
            return new JSONObject().put("mid", mid).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
