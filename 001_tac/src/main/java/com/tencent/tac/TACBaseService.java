package com.tencent.tac;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * 服务基类
 * Each service registers itself on creation, so bindUserId and the device id reach it.
 */
public abstract class TACBaseService {

    private volatile boolean active = false;

    protected TACBaseService() {
        TACApplication.registerService(this);
    }

    public boolean isActive() {
        return active;
    }

    protected void setActive(boolean active) {
        this.active = active;
    }

    /**
     * 启动服务，需要初始化的服务重写此方法
     */
    public void start(@NonNull Context context) {
        setActive(true);
    }

    protected void onUserIdChanged(@NonNull Context context, @Nullable String userId) {
    }

    protected void onDeviceIdChanged(@NonNull Context context, @Nullable String deviceId) {
    }
}
