/*
 * Records the outcome of the latest QQ SDK share as a ShareResult that getResult returns later.
 * Each callback replaces the previous result, and the result is null until the first callback.
 */
package com.tencent.tac.social.share;

import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

class QQShareListener implements IUiListener {

    private ShareResult result;

    @Override
    public void onCancel() {
        QCloudLogger.d(ShareChannel.LOG_TAG, "QQ share canceled");
        // A cancel has error code -1 and no message, while a success uses 0 and the response text.
        result = new ShareResult(ShareResult.RESULT_CANCEL, -1, null);
    }

    @Override
    public void onComplete(Object o) {
        QCloudLogger.d(ShareChannel.LOG_TAG, "QQ share complete: " + o.toString());
        result = new ShareResult(ShareResult.RESULT_SUCCESS, 0, o.toString());
    }

    @Override
    public void onError(UiError uiError) {
        QCloudLogger.d(ShareChannel.LOG_TAG, "QQ share error: " + uiError.errorMessage);
        result = new ShareResult(ShareResult.RESULT_ERROR, uiError.errorCode, uiError.errorMessage);
    }

    ShareResult getResult() {
        return result;
    }
}
