/*
 * Profile of a signed-in user from QQ or WeChat: three common fields plus every top-level field of
 * the raw profile JSON, copied into a map so callers can read platform-specific keys.
 */
package com.tencent.tac.authorization;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class TACOpenUserInfo {
    private String openId;
    private String nickName;
    private String avatar;
    private Map<String, Object> additionInfos;


    public TACOpenUserInfo(String openId, String nickName, String avatar, JSONObject jsonObject) {
        this.openId = openId;
        this.nickName = nickName;
        this.avatar = avatar;
        additionInfos = new HashMap<>(10);
        jsonObjectToMap(jsonObject);
    }

    /**
     * Copies each top-level key as it is, so nested objects and arrays stay JSONObject or
     * JSONArray values. A null jsonObject throws a NullPointerException here, so callers must
     * always pass a parsed object.
     */
    private void jsonObjectToMap(JSONObject jsonObject) {
        Iterator<String> keysItr = jsonObject.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = jsonObject.opt(key);

            additionInfos.put(key, value);
        }
    }

    /**
     * openid
     *
     * @return String
     */
    public String getOpenId() {
        return openId;
    }

    /**
     * Nickname
     *
     * @return String
     */
    public String getNickName() {
        return nickName;
    }

    /**
     * Avatar link
     *
     * @return Avatar link
     */
    public String getAvatar() {
        return avatar;
    }

    /**
     * 根据key值获取附加信息
     *
     * @param infoKey key值
     * @return 对应key的value值
     */
    public Object getAdditionInfo(String infoKey) {
        return additionInfos.get(infoKey);
    }

    /**
     * All user information
     *
     * @return Map<String, Object>
     */
    public Map<String, Object> getAdditionInfoMap() {
        // Returns the live map and not a copy, so a caller's changes also show in getAdditionInfo
        // and toString.
        return additionInfos;
    }

    @Override
    public String toString() {
        // Prints only the copied JSON fields. The separate openId, nickName and avatar fields
        // appear only when the same keys exist in that JSON.
        return additionInfos.toString();
    }
}
