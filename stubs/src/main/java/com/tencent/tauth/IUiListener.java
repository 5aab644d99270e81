/*
 * Stand-in for the QQ SDK's callback: the QQ app's or server's answer.
 */
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
