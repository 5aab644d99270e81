/*
 * Holds a social user's open id, nickname and avatar, together with every key of the source
 * profile JSON, which is copied into a map at construction.
 */
package com.tencent.tac.social.auth;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TACOpenUserInfo {
    private String openId;
    private String nickName;
    private String avatar;
    private Map<String, Object> additionInfo;

    public TACOpenUserInfo(String openId, String nickName, String avatar, JSONObject additionInfo) {
        this.openId = openId;
        this.nickName = nickName;
        this.avatar = avatar;
        this.additionInfo = new HashMap<>(10);
        // The JSON must be non-null, since its keys are read at once; QQ and WeChat both pass the
        // whole profile, so the named fields also appear in the map.
        parseAdditionInfo(additionInfo);
    }

    private void parseAdditionInfo(JSONObject jsonObject) {
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns the stored value, so nested JSON objects and arrays stay as JSON types
            // in the map.
            Object value = jsonObject.opt(key);
            additionInfo.put(key, value);
        }
    }

    public String getOpenId() {
        return openId;
    }

    public String getNickName() {
        return nickName;
    }

    public String getAvatar() {
        return avatar;
    }

    public Object getAdditionInfo(String key) {
        return additionInfo.get(key);
    }

    public Map<String, Object> getAdditionInfoMap() {
        return additionInfo;
    }

    @Override
    public String toString() {
        // Prints only the addition map, not the three named fields.
        return additionInfo.toString();
    }
}
