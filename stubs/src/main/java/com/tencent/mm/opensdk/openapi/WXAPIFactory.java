/*
 * Stand-in for the WeChat SDK. sendReq starts WeChat (package com.tencent.mm, action
 * com.tencent.mm.action.SEND_REQ) with the app id and the request in the intent's extras;
 * handleIntent turns WeChat's answer intent into the matching BaseResp (SendAuth.Resp with its
 * code for a sign-in, SendMessageToWX.Resp for a share) and hands it to the handler.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

    public static final String WECHAT_PACKAGE = "com.tencent.mm";
    private static final String TAG = "WXAPI";

    /**
     * checkSignature is ignored in this stub; in the WeChat SDK, true makes the handle check
     * WeChat's app signature first.
     */
    public static IWXAPI createWXAPI(final Context context, final String appId, boolean checkSignature) {
        return new IWXAPI() {
            private String registered;

            @Override
            public boolean registerApp(String id) {
                registered = id;
                return true;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                Bundle extras = new Bundle();
                req.toBundle(extras);
                extras.putString("_wxapi_appid", registered != null ? registered : appId);
                extras.putString("_wxapi_caller_package", context.getPackageName());
                Log.i(TAG, "sendReq " + extras);
                context.startActivity(new Intent(WECHAT_PACKAGE + ".action.SEND_REQ").setPackage(WECHAT_PACKAGE)
                        .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                // True whenever the intent is started; the WeChat SDK returns false when the
                // request fails its argument checks.
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                Bundle extras = intent == null ? null : intent.getExtras();
                if (extras == null || !extras.containsKey("_wxapi_baseresp_errcode")) {
                    return false;
                }
                BaseResp resp;
                switch (extras.getInt("_wxapi_command_type")) {
                    case SendAuth.COMMAND_TYPE:
                        resp = new SendAuth.Resp();
                        break;
                    case SendMessageToWX.COMMAND_TYPE:
                        resp = new SendMessageToWX.Resp();
                        break;
                    default:
                        return false;
                }
                resp.fromBundle(extras);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
