/*
 * Interface an application implements to attach its own data to crash reports: the service calls
 * it for each crash, passing one of the integer constants below as crashType.
 */
package com.tencent.tac.crash;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * 错误处理收集回调接口
 */
public interface TACCrashHandleCallback {
    int CRASHTYPE_JAVA_CRASH = 0;
    int CRASHTYPE_JAVA_CATCH = 1;
    int CRASHTYPE_NATIVE = 2;
    int CRASHTYPE_U3D = 3;
    int CRASHTYPE_ANR = 4;
    int CRASHTYPE_COCOS2DX_JS = 5;
    int CRASHTYPE_COCOS2DX_LUA = 6;
    int CRASHTYPE_BLOCK = 7;

    /**
     * Annotated non-null, so an implementation with nothing to add should return an empty map
     * rather than null.
     */
    @NonNull
    Map<String, String> onCrashUploadKeyValues(int crashType, @Nullable String name, @Nullable String message, @Nullable String stack);

    @NonNull
    byte[] onCrashUploadBinary(int crashType, @Nullable String name, @Nullable String message, @Nullable String stack);
}
