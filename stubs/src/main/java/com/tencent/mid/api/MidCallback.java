/*
 * Stand-in for the device-id service's callback.
 */
package com.tencent.mid.api;

public interface MidCallback {

    void onSuccess(Object mid);

    void onFail(int resultCode, String msg);
}
