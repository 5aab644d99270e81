/*
 * Shares to QQ in two ways: inherited intents are pinned to a fixed component, while image files
 * and urls go through the QQ SDK instead. SDK shares report to one static listener, and
 * TACShareDialog.getQQShareResult reads its result afterwards.
 */
package com.tencent.tac.social.share;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.qcloud.core.logger.QCloudLogger;
import com.tencent.tac.social.SocialQQ;

class QQChannel extends IntentChannel {

    /**
     * One listener is shared by every QQ share, so it holds only the latest callback's result.
     */
    static QQShareListener listener = new QQShareListener();

    /**
     * The target component is set at construction, so every inherited intent from this channel
     * goes to it.
     */
    QQChannel() {
        initComponent();
    }

    private void initComponent() {
        this.packageName = "com.tencent.mobileqq";
        this.className = "com.tencent.mobileqq.activity.JumpActivity";
    }

    @Override
    boolean canShare(Activity activity, ShareRequest request) {
        return super.canShare(activity, request);
    }

    @Override
    public void shareFile(Activity activity, FileObject fileObject) {
        // Images, whether the content type was set directly or derived from an image mime type, go
        // through the SDK as a local path; other files fall back to the targeted send intent.
        if (fileObject.getContentType() == ContentType.IMAGE) {
            Bundle params = new Bundle();
            params.putInt("req_type", 5);
            params.putString("imageLocalUrl", fileObject.getFilePath());
            sendToQQ(activity, params);
        } else {
            super.shareFile(activity, fileObject);
        }
    }

    @Override
    public void shareUrl(Activity activity, UrlObject urlObject) {
        Bundle params = new Bundle();
        // An audio url also sends the metadata's data url; any other url is sent as req_type 1.
        if (urlObject.getContentType() == ContentType.AUDIO) {
            params.putInt("req_type", 2);
            params.putString("audio_url", urlObject.getMetadata().getDataUrl());
        } else {
            params.putInt("req_type", 1);
        }
        params.putString("title", urlObject.getMetadata().getTitle());
        params.putString("summary",  urlObject.getMetadata().getDescription());
        params.putString("targetUrl",  urlObject.getUrl());
        // The image url is added only when a thumb url was set.
        if (urlObject.getMetadata().getThumbUrl() != null) {
            params.putString("imageUrl",  urlObject.getMetadata().getThumbUrl());
        }

        sendToQQ(activity, params);
    }

    private void sendToQQ(Activity activity, final Bundle params) {
         QCloudLogger.d(LOG_TAG, "QQ share: " + params);
         SocialQQ.getInstance(activity).getApi().shareToQQ(activity, params, listener);
    }

}
