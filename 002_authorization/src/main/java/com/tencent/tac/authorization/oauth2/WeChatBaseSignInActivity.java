/*
 * Activity that receives WeChat's auth reply. It reads app_id and app_key from the "wechat"
 * provider config, lets the WeChat SDK dispatch the launching intent to onResp, passes the outcome
 * to WeChatAuthProvider.setAuthorizationCode and then finishes. It is abstract, so an app must
 * subclass it to use it.
 */
package com.tencent.tac.authorization.oauth2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tac.TACApplication;
import com.tencent.tac.authorization.TACAuthorizationOptions;
import com.tencent.tac.option.TACApplicationOptions;

import org.json.JSONObject;

public abstract class WeChatBaseSignInActivity extends Activity implements IWXAPIEventHandler {
    private IWXAPI weixinAPI;
    private String appId;
    private String appKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TACApplicationOptions applicationOptions = TACApplication.options();
        TACAuthorizationOptions options = (TACAuthorizationOptions) applicationOptions.sub("authorization");
        JSONObject config = options.getWxProviderConfig();
        if (config == null) {
            throw new IllegalArgumentException("missing weixin config");
        }

        appId = config.optString("app_id");
        appKey = config.optString("app_key");

        weixinAPI = WXAPIFactory.createWXAPI(this, appId, false);
        // Exceptions from handleIntent are printed and swallowed, so a bad intent does not crash
        // onCreate.
        try {
            weixinAPI.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return the newest intent and not the one that
        // first started the activity.
        setIntent(intent);
        weixinAPI.handleIntent(intent, this);
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public void onResp(BaseResp resp) {
        // Only ERR_OK passes the code on. Every other result passes null, which
        // setAuthorizationCode turns into a failure that carries resp.errCode.
        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // 将 authorization code 交给 WeChatAuthProvider 处理
                WeChatAuthProvider.setAuthorizationCode(((SendAuth.Resp) resp).code, appId, appKey, resp.errCode);
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
            case BaseResp.ErrCode.ERR_SENT_FAILED:
            case BaseResp.ErrCode.ERR_UNSUPPORT:
            case BaseResp.ErrCode.ERR_COMM:
            case BaseResp.ErrCode.ERR_BAN:
            default:
                WeChatAuthProvider.setAuthorizationCode(null, appId, appKey, resp.errCode);
                break;
        }

        // The activity finishes after every response, whether it succeeded or failed.
        finish();
    }

    /**
     * Requests from WeChat are ignored, since only auth responses are handled.
     */
    @Override
    public void onReq(BaseReq baseReq) {
    }
}
