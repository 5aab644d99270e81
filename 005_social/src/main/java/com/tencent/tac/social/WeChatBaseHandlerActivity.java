/*
 * Base activity that receives WeChat's callbacks and routes them. On create and on each new intent
 * it hands the intent to the shared WeChat client, which calls onResp. onResp tells auth from
 * share by the transaction prefix. It passes auth results to WeChatAuthProvider, turns share
 * results into a ShareResult for the onWeChatShareResult hook, and then finishes the activity.
 * Subclasses override the hook to see share outcomes.
 */
package com.tencent.tac.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.tac.social.auth.WeChatAuthProvider;
import com.tencent.tac.social.share.ShareChannel;
import com.tencent.tac.social.share.ShareResult;

public abstract class WeChatBaseHandlerActivity extends Activity implements IWXAPIEventHandler {

    private IWXAPI api;
    private String appId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Getting the singleton here throws if the SDK or the WeChat config is missing, before any
        // intent is handled.
        SocialWeChat socialWeChat = SocialWeChat.getInstance(this);

        appId = socialWeChat.getAppId();
        api = socialWeChat.getApi();
        // Errors from handling the launching intent are printed and not rethrown.
        try {
            api.handleIntent(getIntent(), this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls see the newest callback rather
        // than the one that created the activity.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onResp(BaseResp baseResp) {
        String transaction = baseResp.transaction;

        switch (baseResp.errCode) {
            case BaseResp.ErrCode.ERR_OK: {
                if (WeChatTransaction.isAuthTransaction(transaction)) {
                    // Only auth transactions are cast to SendAuth.Resp; the prefix check keeps
                    // share responses away from this cast.
                    String code = ((SendAuth.Resp) baseResp).code;
                    WeChatAuthProvider.setAuthorizationCode(code, appId, null, baseResp.errCode);
                } else if (WeChatTransaction.isShareTransaction(transaction)) {
                    QCloudLogger.d(ShareChannel.LOG_TAG, "Wechat share success");
                    onWeChatShareResult(new ShareResult(ShareResult.RESULT_SUCCESS, baseResp.errCode, baseResp.errStr));
                }
                break;
            }
            case BaseResp.ErrCode.ERR_USER_CANCEL: {
                if (WeChatTransaction.isAuthTransaction(transaction)) {
                    // On cancel the code is still passed along with the cancel error code; if it
                    // is empty, the provider fails the pending listener with a "user canceled"
                    // message.
                    String code = ((SendAuth.Resp) baseResp).code;
                    WeChatAuthProvider.setAuthorizationCode(code, appId, null, baseResp.errCode);
                } else if (WeChatTransaction.isShareTransaction(transaction)) {
                    QCloudLogger.d(ShareChannel.LOG_TAG, "Wechat share canceled");
                    onWeChatShareResult(new ShareResult(ShareResult.RESULT_CANCEL, baseResp.errCode, baseResp.errStr));
                }
                break;
            }
            default: {
                if (WeChatTransaction.isAuthTransaction(transaction)) {
                    // Any other error passes a null code, so the provider fails the pending
                    // listener and reports this error code.
                    WeChatAuthProvider.setAuthorizationCode(null, appId, null, baseResp.errCode);
                } else if (WeChatTransaction.isShareTransaction(transaction)) {
                    QCloudLogger.d(ShareChannel.LOG_TAG, "Wechat share error: " + baseResp.errStr);
                    onWeChatShareResult(new ShareResult(ShareResult.RESULT_ERROR, baseResp.errCode, baseResp.errStr));
                }
                break;
            }
        }
        // Every response closes the activity, including one whose transaction has neither prefix.
        finish();
    }

    @Override
    public void onReq(BaseReq baseReq) {
        // ignore
    }

    protected void onWeChatShareResult(ShareResult result) {
    }
}
